package zalnerex.modern;

import zalnerex.gui.GUIMainMenu;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public final class MacOeffnen {

  private MacOeffnen() {}

  /**
   * Files that arrive before bereit() wait here. The list and the flag share the WARTEND lock.
   */
  private static final List<File> WARTEND = new ArrayList<>();
  private static boolean bereit;

  /** Registriert den Handler für das "Öffnen" von Dateien über das System. */
  static void install() {
    try {
      if (!Desktop.isDesktopSupported()) {
        return;
      }
      Desktop desktop = Desktop.getDesktop();
      if (!desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
        return;
      }
      // The handler may run on any thread; oeffnen queues or passes files to the EDT.
      desktop.setOpenFileHandler(
          event -> {
            for (File datei : event.getFiles()) {
              oeffnen(datei);
            }
          });
    } catch (Throwable ignoriert) {
      // ohne Unterstützung kein Öffnen über das System
    }
  }

  /**
   * Muss von aussen aufgerufen werden, nachdem das Hauptfenster steht. Öffnet früh eintreffende
   * "Öffnen"-Ereignisse erst, wenn die Oberfläche da ist.
   */
  public static void bereit() {
    List<File> backlog;
    synchronized (WARTEND) {
      bereit = true;
      // Copied and cleared under the lock, then opened outside it. Files arriving later go
      // straight through.
      backlog = new ArrayList<>(WARTEND);
      WARTEND.clear();
    }
    for (File datei : backlog) {
      oeffnen(datei);
    }
  }

  private static void oeffnen(File datei) {
    synchronized (WARTEND) {
      if (!bereit) {
        WARTEND.add(datei);
        return;
      }
    }
    SwingUtilities.invokeLater(() -> GUIMainMenu.projektOeffnen(datei));
  }
}
