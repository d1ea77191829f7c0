/*
 * Holds shared empty arrays used as the parameter types and argument list for reflective calls to
 * no-argument methods.
 */
package unnamed;

public final class EmptyReflectionArgs
{
    static final Class[] noParamTypes = new Class[] {};
    static final Object[] noArgs = new Object[] {};
}
