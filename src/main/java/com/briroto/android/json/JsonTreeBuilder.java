package com.briroto.android.json;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.net.JsonValue;

/**
 * JSON handler that builds a ValueMap tree from the parsed JSON input.
 */
public class JsonTreeBuilder extends JsonHandlerAdapter
{
    public JsonTreeBuilder(JsonBuildState stream, int baseDepth)
    {
        // Initialize stream and base depth.
        buildState = stream;
        depth = baseDepth;
        containerStack = new VectorArray<>();

        // Setup the initial JSON ValueMap context.
        root = null;
        current = null;
        previous = null;

        // Setup the key stack and the member value flag stack.
        keyStack = new VectorArray<>();
        valueSetStack = new VectorArray<>();
    }

    public ValueMap getRoot()
    {
        return root;
    }

    @Override
    public boolean startArray(int depth)
    {
        // Create an array and push it onto the stack.
        current = new JsonValue(1);
        // The first container opened becomes the root; later ones stay on containerStack until
        // they end.
        containerStack.addElement(current);
        if (null == root)
            root = current;
        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        previous = current;
        containerStack.removeElementAt(containerStack.size() - 1);
        if (containerStack.size() > 0)
            current = containerStack.lastElement();
        else
            current = null;
        // A finished array is added to its parent here only if that parent is an array; an object
        // parent gets it through endMember using previous.
        if (null != current && current.getType() == 1) {
            current.appendMap(previous);
        }
        // The builder removes itself from the parser once the container at its base depth is
        // closed.
        if (this.depth == depth)
            buildState.popHandler();
        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        // Create an empty map and push it onto the stack.
        current = new JsonValue(2);
        containerStack.addElement(current);
        if (null == root)
            root = current;
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        previous = current;
        containerStack.removeElementAt(containerStack.size() - 1);
        if (containerStack.size() > 0)
            current = containerStack.lastElement();
        else
            current = null;
        if (null != current && current.getType() == 1)
            current.appendMap(previous);
        if (this.depth == depth)
            buildState.popHandler();
    	return true;
    }

    @Override
    public boolean key(int depth, String pKey)
    {
        // The key is copied because key strings are made from the shared parser buffer.
        keyStack.addElement(new String(pKey.toCharArray()));
        // There is one flag per pending key; value sets it when a scalar is stored, so endMember
        // does not store previous again.
        valueSetStack.addElement(new JsonValue(false));
    	return true;
    }

    @Override
    public boolean endMember(int depth)
    {
        int k = 0;
        String key = null;

        // A top-level scalar has no container, so the scalar kept in current becomes the root.
        if (null == root) {
            root = current;
            buildState.popHandler();
        }
        else {
            k = valueSetStack.size();
            if (0 == k) {
                // No pending member: this handler is done.
                buildState.popHandler();
            }
            else {
                // Store a nested container unless a plain value was already stored for this key.
                if (!valueSetStack.lastElement().getBoolean()) {
                    key = keyStack.lastElement();
                    current.putMap(key, previous);
                }
                keyStack.removeElementAt(keyStack.size() - 1);
                valueSetStack.removeElementAt(k -1);
            }
        }

    	return true;
    }

    @Override
    public boolean value(int depth, JsonValueReader engine)
    {
        ValueMap map = createValue(engine);

        // Until a container is opened, a scalar is only kept in current; endMember can later make
        // it the root.
        if (null == root)
            current = map;
        else if (current.getType() == 1) {
            current.appendMap(map);
        }
        else if (current.getType() == 2) {
            String key = keyStack.lastElement();
            current.putMap(key, map);
            valueSetStack.lastElement().set(true);
        }

    	return true;
    }

    //////////////////////////////////////////////////////////////////////
    // INTERNAL FUNCTIONS
    //////////////////////////////////////////////////////////////////////

    /** Creates a new Json value from the given reader. */
    private ValueMap createValue(JsonValueReader engine)
    {
        ValueMap value = null;

        switch(engine.getType())
        {
            case JsonNodeType.TYPE_BOOLEAN:
                value = new JsonValue(engine.getBoolean());
                break;

            case JsonNodeType.TYPE_LONG:
                {
                    long longValue = engine.getLong();
                    value = new JsonValue(longValue);
                }
                break;

            case JsonNodeType.TYPE_DOUBLE:
                {
                    double doubleValue = engine.getDouble();
                    value = new JsonValue(doubleValue);
                }
                break;

            case JsonNodeType.TYPE_STRING:
                // Strings are unescaped here, unlike keys.
                value = new JsonValue(engine.getString(false));
                break;

            case JsonNodeType.TYPE_NULL:
            default:
                value = new JsonValue();
                break;
        }

        return value;
    }

    //////////////////////////////////////////////////////////////////////
    // PROPERTIES
    //////////////////////////////////////////////////////////////////////

    /** Event stream that holds the tree building state. */
    private JsonBuildState buildState;

    /** Object base depth. */
    private int depth;

    /** Stack of holding object contexts. */
    private VectorArray<ValueMap> containerStack;

    /** Root Json object context. */
    private ValueMap root;

    /** Current Json object context. */
    private ValueMap current;

    /** Previous Json object context. */
    private ValueMap previous;

    /** Stack of holding key names. */
    private VectorArray<String> keyStack;

    /** Flags telling whether a value was already stored for each pending key. */
    private VectorArray<ValueMap> valueSetStack;
}
