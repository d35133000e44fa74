package zalnerex.gui.anwendungssicht;

import zalnerex.software.Anwendung;

/** Anwendung nur fuer Tests. */
public class ProbeApp extends Anwendung {
}
