/*
 * Gives implementers the ResourceLoader from AppContext.getResources() as a constant field.
 */
package unnamed;

public interface ResourceHolder
{
    public static ResourceLoader settings = AppContext.getResources();
}
