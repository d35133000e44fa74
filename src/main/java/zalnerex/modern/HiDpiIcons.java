/*
 * Swaps bundled PNG icons for variants that carry a double-resolution image and, where one exists,
 * a dark-mode image, keyed by the icon's description text. upgrade checks the icon, then consults
 * two per-name caches filled once by loadPair and loadDunkel; a miss is stored as NONE, so failed
 * lookups are not retried. A variant is kept only when its size matches the original icon. load
 * resolves a class resource, runs it through upgrade and wraps toolbar and mode icons.
 */
package zalnerex.modern;

import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.MultiResolutionImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class HiDpiIcons {

  private HiDpiIcons() {}

  private static final Map<String, Object> cache = new ConcurrentHashMap<>();
  private static final Object NONE = new Object();

  /**
   * Liefert eine Version des Icons mit passender 2x-Variante bzw. Dunkel-Variante; diese darf nur
   * gewaehlt werden, wenn sie zur Icon-Groesse passt.
   */
  public static Icon upgrade(Icon original) {
    // ThemeIcon results come back unchanged, so calling upgrade twice does not wrap again.
    if (!(original instanceof ImageIcon) || original instanceof ThemeIcon) {
      return original;
    }
    ImageIcon icon = (ImageIcon) original;
    String name = icon.getDescription();
    // Only PNGs below a gfx/ path qualify. The description is used as URL text, and sibling files
    // are named by replacing its last four characters (".png").
    if (name == null || !name.endsWith(".png") || !name.contains("gfx/")) {
      return original;
    }

    Image base = icon.getImage();
    boolean hiRes = false;
    // An image that is already multi-resolution keeps its own variants, and only the dark lookup
    // runs for it.
    if (!(base instanceof MultiResolutionImage)) {
      Object pair = cache.computeIfAbsent(name, HiDpiIcons::loadPair);
      // passt compares the reported pixel size with the icon size, so a pair whose standard image
      // has a different size from the loaded icon is ignored.
      if (pair != NONE && passt((Image) pair, icon)) {
        base = (Image) pair;
        hiRes = true;
      }
    }

    Object dunkel = dunkelCache.computeIfAbsent(name, HiDpiIcons::loadDunkel);
    if (dunkel != NONE && passt((Image) dunkel, icon)) {
      // The dark variant takes precedence over a plain hi-res result, and base may already be the
      // hi-res pair here.
      return new ThemeIcon(base, (Image) dunkel, name);
    }
    if (hiRes) {
      return new ImageIcon(base, name);
    }
    return original;
  }

  private static final Map<String, Object> dunkelCache = new ConcurrentHashMap<>();

  private static boolean passt(Image bild, ImageIcon icon) {
    return bild.getWidth(null) == icon.getIconWidth()
        && bild.getHeight(null) == icon.getIconHeight();
  }

  /** Dunkel-Version liegt als <Name>_dunkel.png bzw. <Name>_dunkel@2x.png daneben. */
  private static Object loadDunkel(String name) {
    String dunkel = name.substring(0, name.length() - 4) + "_dunkel.png";
    Object paar = loadPair(dunkel);
    if (paar != NONE) {
      return paar;
    }
    try {
      Image einfach = read(new java.net.URL(dunkel));
      return einfach == null ? NONE : einfach;
    } catch (Exception ignoriert) {
      return NONE;
    }
  }

  private static Object loadPair(String name) {
    try {
      java.net.URL base = new java.net.URL(name);
      java.net.URL retinaUrl = new java.net.URL(name.substring(0, name.length() - 4) + "@2x.png");
      Image standard = read(base);
      Image retina = read(retinaUrl);
      // Both files must be readable, so a lone @2x image yields NONE.
      if (standard == null || retina == null) {
        return NONE;
      }
      return new BaseMultiResolutionImage(new Image[] {standard, retina});
    } catch (Exception ignoriert) {
      return NONE;
    }
  }

  /**
   * Returns null on any read failure, and ImageIO may also return null for data it cannot decode;
   * callers treat both as missing.
   */
  private static Image read(java.net.URL url) {
    try (java.io.InputStream in = url.openStream()) {
      return javax.imageio.ImageIO.read(in);
    } catch (Exception ignoriert) {
      return null;
    }
  }

  /** Laedt ein Icon aus den Ressourcen, plus die 2x-Variante bei Bedarf. */
  public static ImageIcon load(String fileName) {
    java.net.URL resource = HiDpiIcons.class.getResource(fileName);
    if (resource == null) {
      return null;
    }
    ImageIcon icon = (ImageIcon) upgrade(new ImageIcon(resource));
    // lastIndexOf yields -1 for a name without a slash, so the whole name is kept; gfx/tb-save.png
    // gives tb-save.png.
    String datei = fileName.substring(fileName.lastIndexOf('/') + 1);
    // Toolbar and mode icons are wrapped as ThemeIcon, except names containing "-on" and icons
    // that upgrade already gave as ThemeIcon with their own dark variant.
    if ((datei.startsWith("tb-") || datei.startsWith("mode-")) && !datei.contains("-on")
        && !(icon instanceof ThemeIcon)) {
      return new ThemeIcon(icon.getImage(), icon.getDescription());
    }
    return icon;
  }
}
