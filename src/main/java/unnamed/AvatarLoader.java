package unnamed;

/**
 * This is a lazily created singleton. current() returns the same instance as getInstance().
 */
public final class AvatarLoader
{
  private static AvatarLoader instance = null;
  private ResourceStore resourceStore = AppController.resourceStore();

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

  public final ThemeResource getReceiveIcon(Account account)
  {
    // Each key is a fixed prefix joined to protocolId, for example "/imrcv" + protocolId.
    return (ThemeResource)this.resourceStore.getResource(
    		"/imrcv" + account.protocolId);
  }

  public final ThemeResource getThemeIcon(Account account)
  {
    return (ThemeResource)this.resourceStore.getResource(
    		"bltheme" + account.protocolId);
  }

  public final ThemeResource getThemeImage(Account account)
  {
    return (ThemeResource)this.resourceStore.getResource(
    		"bltheme" + account.protocolId);
  }
}
