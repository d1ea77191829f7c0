/*
 * Writes one info-level log entry under the tag "flow" that names the calling method and lists its
 * arguments. It finds the method name by walking the current thread's stack to the frame just
 * below logMethod. The class part of the entry comes from the class the caller passes in, so
 * callers that pass getClass() appear under their runtime class's simple name.
 */
package com.briroto.android.events;

import android.util.Log;

public abstract class FlowLogger
{
    public static final String CLASS_NAME = FlowLogger.class.getName();

    public static void logMethod(Class<?> callerClass, Object... arguments)
    {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        if (stackTraceElements == null)
        {
            return;
        }

        int index = 0;

        // Find this method's frame; the next frame is the calling method.
        for (; index < stackTraceElements.length; ++index)
        {
            String className = stackTraceElements[index].getClassName();
            if (className == null || !className.equals(CLASS_NAME))
            {
                continue;
            }

            String methodName = stackTraceElements[index].getMethodName();
            if (methodName != null && methodName.equals("logMethod"))
            {
                break;
            }
        }

        // If no logMethod frame was found, index already equals the array length, so this step
        // pushes it past the end and the check below skips logging.
        ++index;

        if (index < stackTraceElements.length)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(callerClass.getSimpleName());
            sb.append('.');
            sb.append(stackTraceElements[index].getMethodName());
            sb.append('(');

            // A bare null passed for the varargs parameter arrives as a null array, which callers
            // use to mean no arguments; it yields "()".
            int maxIndex = (arguments != null) ? arguments.length : 0;

            for (int argumentIndex = 0; argumentIndex < maxIndex; ++argumentIndex)
            {
                if (argumentIndex > 0)
                {
                    sb.append(", ");
                }

                String text;
                if (arguments[argumentIndex] != null)
                {
                    text = arguments[argumentIndex].toString();
                }
                else
                {
                    text = "null";
                }

                sb.append(text);
            }

            sb.append(')');

            Log.i("flow", sb.toString());
        }
    }
}
