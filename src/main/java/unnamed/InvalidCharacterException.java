/*
 * Unchecked exception reporting a bad character by its index in an input string; the message is
 * built on demand.
 */
package unnamed;

public final class InvalidCharacterException extends RuntimeException
{
    private final String input;
    private final int position;

    public InvalidCharacterException(String input, int position)
    {
        this.input = input;
        this.position = position;
    }

    @Override
    public final String getMessage()
    {
        // position must be a valid index into input, or charAt throws while the message is being
        // built.
        return "Invalid character " + input.charAt(position) + " at index " + position;
    }
}
