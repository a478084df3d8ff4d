import java.util.ResourceBundle;

// Messages and file names of the TPFtool clients, read from StringResources.properties.
public class StringResources
{

  private static final ResourceBundle bundle = ResourceBundle.getBundle("StringResources");

  public static String getString(String key)
  {
    return bundle.getString(key);
  }
}
