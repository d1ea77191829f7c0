/*
 * Running state of an MD5 computation: the four-word chaining state starting at the standard MD5
 * initial values, a count and a 64-byte block buffer.
 */
package unnamed;

final class Md5Context
{
    final int[] state = new int[] { 1732584193, -271733879, -1732584194, 271733878 };
    long count = 0;
    byte[] buffer = new byte[64];

    public Md5Context()
    {
    }

    /**
     * Copies every field element by element into this object's own arrays, so the copy can advance
     * independently of ctx.
     */
    public Md5Context(Md5Context ctx)
    {
        for (int i = 0; i < this.buffer.length; i++)
        {
            this.buffer[i] = ctx.buffer[i];
        }

        for (int i = 0; i < state.length; i++)
        {
            this.state[i] = ctx.state[i];
        }
        this.count = ctx.count;
    }
}
