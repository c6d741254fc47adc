/*
 * Holds one lazily built instance that fetches per-protocol icons from the shared resource store,
 * each by a fixed prefix joined to the account's protocol.
 */
package unnamed;

public final class AvatarLoader
{
  private static AvatarLoader instance = null;
  /**
   * Read when the instance is built, so App.resources must be set before the first getInstance
   * call.
   */
  private ResourceLoader resourceStore = App.resources;

  /**
   * Makes the shared instance once the resources are loaded, so it holds the loaded table.
   */
  public static void init()
  {
    getInstance();
  }

  public static AvatarLoader current()
  {
    return getInstance();
  }

  public static AvatarLoader getInstance()
  {
    if (instance == null) {
      instance = new AvatarLoader();
    }
    return instance;
  }

  public final ImageAttachment getReceiveIcon(Contact account)
  {
    return (ImageAttachment)this.resourceStore.getObject(
    		"/imrcv" + account.protocol);
  }

  public final ImageAttachment getThemeIcon(Contact account)
  {
    // Uses the same key as getThemeImage, so both getters return the same stored object.
    return (ImageAttachment)this.resourceStore.getObject(
    		"bltheme" + account.protocol);
  }

  public final ImageAttachment getThemeImage(Contact account)
  {
    return (ImageAttachment)this.resourceStore.getObject(
    		"bltheme" + account.protocol);
  }
}
