package zalnerex.modern;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.JMainFrame;
import zalnerex.gui.anwendungssicht.GUIApplicationWindow;
import zalnerex.gui.anwendungssicht.GUIDesktopPanel;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.gui.netzwerksicht.GUINetworkPanel;
import zalnerex.gui.netzwerksicht.JSidebarButton;
import zalnerex.hardware.knoten.Host;
import zalnerex.modern.lernpfad.Lernpfad;
import zalnerex.rahmenprogramm.EingabenUeberpruefung;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * Zieht die moderne Optik über das bestehende Zalnerex-GUI, ohne dessen Code
 * anzutasten: ein globaler AWTEventListener poliert jede Komponente, sobald sie
 * einem Container hinzugefügt wird, und reagiert auf Fenster- und
 * Mausereignisse.
 */
public final class Enhancer implements AWTEventListener {

	/** Marker: Diese Komponente wurde bereits poliert. */
	private static final String KEY_DONE = "zalnerexModern.done";

	private static boolean mainFrameReady = false;
	private static boolean frameSized = false;

	/** Kachel unter dem Mauszeiger, fuers Hervorheben beim Ueberfahren. */
	private static JComponent hovered;

	private Enhancer() {
	}

	/**
	 * Each call registers another listener for every window of the toolkit. Call it once, at
	 * startup.
	 */
	public static void install() {
		// CONTAINER_EVENT_MASK (2) + MOUSE_EVENT_MASK (16) + MOUSE_MOTION_EVENT_MASK (32)
		// + WINDOW_EVENT_MASK (64).
		Toolkit.getDefaultToolkit().addAWTEventListener(new Enhancer(), 114L);
	}

	public static boolean isHovered(Component component) {
		return component != null && component == hovered;
	}

	/** Kachel unter dem Mauszeiger oder null. */
	public static JComponent hovered() {
		return hovered;
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		try {
			if (event instanceof ContainerEvent && event.getID() == ContainerEvent.COMPONENT_ADDED) {
				ContainerEvent ce = (ContainerEvent) event;
				// frameSized only turns true once sizeMainFrame has found the still invisible main
				// frame. Earlier additions elsewhere leave it false, so the check repeats.
				if (!frameSized) {
					sizeMainFrame(ce.getContainer());
				}
				DunkelModus.beimHinzufuegen(ce.getChild());
				// This walks the whole added subtree. Components added later each raise their own
				// COMPONENT_ADDED and are handled then.
				process(ce.getChild());
				onAdded(ce.getContainer(), ce.getChild());
			} else if (event instanceof WindowEvent) {
				onWindow((WindowEvent) event);
			} else if (event instanceof MouseEvent && mainFrameReady) {
				onMouse((MouseEvent) event);
			}
		} catch (Throwable ignored) {
			// Die Politur ist kosmetisch - ein Fehler darf die Oberflaeche nicht stoeren.
		}
	}

	/*
	 * Hart gesetzte Weiss- und Hellgrautoene sowie neutrale graue Schrift auf die
	 * Theme-Farben ziehen. Theme- und UIResource-Farben bleiben unberuehrt.
	 */
	private static void themeFarben(Component c) {
		// Setting the client property "zalnerex.eigeneFarben" to Boolean.TRUE opts a component out
		// of all colour remapping.
		if (c instanceof JComponent && Boolean.TRUE.equals(((JComponent) c).getClientProperty("zalnerex.eigeneFarben"))) {
			return; /* bewusst vergebene eigene Farben - nicht anfassen */
		}
		if (c instanceof JEditorPane && "text/html".equals(((JEditorPane) c).getContentType())) {
			return; /* HTML-Inhaltsanzeigen behalten ihre Farben */
		}
		Color bg = c.getBackground();
		// Only opaque, hard-coded colours are remapped. ThemeFarbe and UIResource values are left
		// alone, so look-and-feel colours still follow a theme switch.
		if (bg != null && !(bg instanceof ThemeFarbe) && !(bg instanceof UIResource) && bg.getAlpha() == 0xFF) {
			// Masking drops alpha, so for example 0xFFEEEEEE becomes 0xEEEEEE and maps to
			// SURFACE_2.
			int rgb = bg.getRGB() & 0xFFFFFF;
			if (rgb == 0xFFFFFF) {
				c.setBackground(Theme.SURFACE);
			} else if (rgb == 0xEEEEEE || rgb == 0xF0F0F0 || rgb == 0xF5F5F5 || rgb == 0xFAFAFA) {
				c.setBackground(Theme.SURFACE_2);
			}
		}
		if (c instanceof JTabbedPane) {
			JTabbedPane tp = (JTabbedPane) c;
			for (int i = 0; i < tp.getTabCount(); i++) {
				Color bgl = tp.getBackgroundAt(i);
				// hellgraue Tab-Hintergruende auf den Standard zuruecksetzen
				if (bgl != null && !(bgl instanceof ThemeFarbe) && !(bgl instanceof UIResource)
						&& hellGrau(bgl)) {
					// A null tab background falls back to the tabbed pane's own background.
					tp.setBackgroundAt(i, null);
				}
			}
		}
		/*
		 * Neutrale graue bis schwarze Schrift auf die Theme-Tinte ziehen, ausser auf
		 * schwarzem Hintergrund.
		 */
		Color fg = c.getForeground();
		if (fg != null && !(fg instanceof ThemeFarbe) && !(fg instanceof UIResource)) {
			// bg is the value read before the remap above, so text on a black background keeps its
			// colour.
			if (!Color.BLACK.equals(bg)) {
				int r = fg.getRed();
				// Only neutral greys below 128 are remapped: (0x40,0x40,0x40) becomes INK_2 and
				// pure black becomes INK. Greys from 128 up stay as they are.
				if (r == fg.getGreen() && r == fg.getBlue() && r < 128 && fg.getAlpha() == 0xFF) {
					c.setForeground(r == 0 ? Theme.INK : Theme.INK_2);
				}
			}
		}
	}

	/** Weiss oder eines der hellen Standardgraus. */
	private static boolean hellGrau(Color c) {
		// Same colour list as the background remap in themeFarben; keep both in step.
		int rgb = c.getRGB() & 0xFFFFFF;
		return rgb == 0xFFFFFF || rgb == 0xEEEEEE || rgb == 0xF0F0F0 || rgb == 0xF5F5F5 || rgb == 0xFAFAFA;
	}

	/** Poliert c samt allen Kindkomponenten. */
	private static void process(Component c) {
		themeFarben(c);
		// Both JLabel and AbstractButton are JComponents, so the cast holds.
		if (c instanceof JLabel || c instanceof AbstractButton) {
			upgradeIcon((JComponent) c);
		}

		if (c instanceof JTable && Color.DARK_GRAY.equals(c.getBackground())) {
			c.setBackground(Theme.SURFACE);
		}
		if (c instanceof AbstractButton) {
			remapButtonColors((AbstractButton) c);
		}

		if (c instanceof JTextField) {
			ungueltigBehalten((JTextField) c);
		}
		/* graue Titelzeilen von Modaldialogen */
		if (c instanceof JLabel && ((JLabel) c).isOpaque() && MODAL_TITLE_GREY.equals(c.getBackground())) {
			c.setBackground(Theme.CHROME);
			c.setFont(Theme.font(Font.BOLD, 13f));
		}
		if (c instanceof GUIApplicationWindow) {
			styleAppWindow((GUIApplicationWindow) c);
		} else if (c instanceof GUIDesktopPanel) {
			styleDesktop((GUIDesktopPanel) c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				process(child);
			}
		}
	}

	/*
	 * Ungueltige Eingaben (in der Fehlerfarbe von EingabenUeberpruefung) bleiben
	 * im Feld stehen, auch wenn beim Druecken von Enter oder beim Fokusverlust
	 * der Text zurueckgesetzt wird.
	 */
	private static final Color MODAL_TITLE_GREY = new Color(0x64, 0x64, 0x64);
	private static final String KEY_UNGUELTIG = "zalnerex.ungueltigBehalten";

	/**
	 * The marker property keeps repeated processing of the same field from stacking listeners.
	 */
	private static void ungueltigBehalten(final JTextField f) {
		if (f.getClientProperty(KEY_UNGUELTIG) != null) { return; }
		f.putClientProperty(KEY_UNGUELTIG, Boolean.TRUE);

		// One-element arrays let both anonymous listeners share mutable state.
		final String[] merk = { null }; // zuletzt getippter ungueltiger Inhalt
		final String[] enter = { null }; // ungueltiger Inhalt beim Druecken von Enter
		f.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// The invalid text is captured on press, before other listeners can reset it
					// on Enter. It is put back on release.
					enter[0] = istUngueltig(f) ? f.getText() : null;
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// An Enter restore runs first. After it, the foreground is the error colour again,
				// so merk picks up the restored text.
				if (enter[0] != null) { wiederherstellen(f, enter[0]); enter[0] = null; }
				merk[0] = istUngueltig(f) ? f.getText() : null;
			}
		});
		f.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// If the text was changed while unfocused, the remembered invalid input is dropped
				// and not restored.
				if (merk[0] != null && !merk[0].equals(f.getText())) { merk[0] = null; } // inzwischen anders befuellt
			}

			@Override
			public void focusLost(FocusEvent e) {
				// merk is not cleared here. It lasts until a keystroke leaves the field valid or
				// focus returns to different text.
				if (merk[0] != null) { wiederherstellen(f, merk[0]); }
			}
		});
	}

	private static boolean istUngueltig(JTextField f) {
		Color fg = f.getForeground();
		// This compares RGB values, so any Color equal to farbeFalsch counts, not only that
		// instance.
		return fg != null && fg.getRGB() == EingabenUeberpruefung.farbeFalsch.getRGB();
	}

	private static void wiederherstellen(JTextField f, String inhalt) {
		// setText is skipped when the text already matches, which avoids needless document events.
		if (!inhalt.equals(f.getText())) { f.setText(inhalt); }
		f.setForeground(EingabenUeberpruefung.farbeFalsch); // Fehlerfarbe wieder setzen
	}

	/* Ersatz fuer das grelle Color.GREEN auf Knoepfen. */
	private static final Color CONNECTED_GREEN = new Color(0x8FE0B4);
	private static final String KEY_BG_LISTENER = "zalnerexModern.bgListener";

	/*
	 * Ersetzt ein gesetztes Color.GREEN sofort und auch bei jedem spaeteren
	 * Setzen des Hintergrunds.
	 */
	private static void remapButtonColors(AbstractButton b) {
		if (Color.GREEN.equals(b.getBackground())) { b.setBackground(CONNECTED_GREEN); }
		// The immediate remap above runs on every pass; the listener is attached only once per
		// button.
		if (b.getClientProperty(KEY_BG_LISTENER) != null) { return; }
		b.putClientProperty(KEY_BG_LISTENER, Boolean.TRUE);
		b.addPropertyChangeListener("background", e -> {
			if (Color.GREEN.equals(e.getNewValue())) {
				// The change is deferred and rechecked, so a newer background set meanwhile is not
				// overwritten. CONNECTED_GREEN is not GREEN, so the listener does not loop.
				SwingUtilities.invokeLater(() -> {
					if (Color.GREEN.equals(b.getBackground())) { b.setBackground(CONNECTED_GREEN); }
				});
			}
		});
	}

	/**
	 * Ersetzt Icons von Labels und Knoepfen durch ihre HiDPI-Fassung, auch wenn
	 * das Icon spaeter neu gesetzt wird.
	 */
	private static final String KEY_ICON_LISTENER = "zalnerexModern.iconListener";

	private static void upgradeIcon(final JComponent tc) {
		if (tc instanceof JLabel) {
			final JLabel l = (JLabel) tc;
			Icon hidpi = HiDpiIcons.upgrade(l.getIcon());
			// Identity comparison: setIcon runs only when upgrade returned a different object.
			if (hidpi != l.getIcon()) { l.setIcon(hidpi); }
		} else { // AbstractButton
			final AbstractButton b = (AbstractButton) tc;
			Icon hidpi = HiDpiIcons.upgrade(b.getIcon());
			if (hidpi != b.getIcon()) { b.setIcon(hidpi); }
		}
		if (tc.getClientProperty(KEY_ICON_LISTENER) != null) { return; }
		tc.putClientProperty(KEY_ICON_LISTENER, Boolean.TRUE);
		tc.addPropertyChangeListener("icon", e -> {
			final Icon neu = (Icon) e.getNewValue();
			final Icon fix = HiDpiIcons.upgrade(neu);
			if (fix == neu) { return; }
			// nur ersetzen, wenn das Icon inzwischen nicht erneut gewechselt wurde
			SwingUtilities.invokeLater(() -> {
				if (tc instanceof JLabel) {
					if (((JLabel) tc).getIcon() == neu) { ((JLabel) tc).setIcon(fix); }
				} else if (((AbstractButton) tc).getIcon() == neu) {
					((AbstractButton) tc).setIcon(fix);
				}
			});
		});
	}

	private static void onAdded(Container parent, Component child) {
	}

	/*
	 * Anwendungsfenster: Titelleiste einfaerben, Terminal gestalten und dessen
	 * Befehle fuer den Lernpfad mitlesen, Eingabefelder in der Hoehe begrenzen.
	 */
	private static void styleAppWindow(GUIApplicationWindow w) {
		if (w.getClientProperty(KEY_DONE) != null) {
			return;
		}
		w.putClientProperty(KEY_DONE, Boolean.TRUE);
		final LayoutManager lm = w.getLayout();
		if (lm instanceof BorderLayout) {
			Component north = ((BorderLayout) lm).getLayoutComponent(BorderLayout.NORTH);
			// Only a NORTH JPanel with a DARK_GRAY background is treated as the title bar.
			if (north instanceof JPanel && Color.DARK_GRAY.equals(north.getBackground())) {
				north.setBackground(Theme.CHROME);
				// Beschriftungen ohne Icon
				for (Component c : ((JPanel) north).getComponents()) {
					if (c instanceof JLabel && ((JLabel) c).getIcon() == null) {
						c.setFont(Theme.font(Font.BOLD, 13f));
						c.setForeground(Color.WHITE);
					}
				}
			}
		}

		String appName = w.getClass().getSimpleName();
		// This matches on the simple class name, so only classes whose names contain these words
		// are treated as such.
		if (appName.contains("Terminal") || appName.contains("TextEditor")) {
			AnsEnde.beobachte(w);
		}

		if (appName.contains("Terminal")) {
			styleTerminal(w);
			for (JTextField tf : find(w, JTextField.class)) {
				watchCommands(w, tf);
			}
		}

		// Textfelder nicht hoeher als noetig wachsen lassen
		for (JTextField tf : find(w, JTextField.class)) {
			Dimension max = tf.getMaximumSize();
			// Only the maximum height is capped; the maximum width is kept.
			if (max.height > tf.getPreferredSize().height) {
				tf.setMaximumSize(new Dimension(max.width, tf.getPreferredSize().height));
			}
		}
		for (JComboBox<?> cb : find(w, JComboBox.class)) {
			cb.setMaximumSize(new Dimension(cb.getMaximumSize().width, cb.getPreferredSize().height));
		}
	}

	/** Farben des dunklen Terminals. */
	private static final Color TERMINAL_BG = new Color(0x0E1620);
	private static final Color TERMINAL_FG = new Color(0xDCE6F0);
	public static final String PRODUCT = "Zalnerex (Musterschule Version)";

	private static void styleTerminal(Container parent) {
		for (Component c : parent.getComponents()) {
			// die bereits eingefaerbte Titelleiste auslassen
			if (c instanceof JPanel && Theme.CHROME.equals(c.getBackground())) { continue; }
			// Only exact Color.BLACK backgrounds are recoloured.
			if (Color.BLACK.equals(c.getBackground())) { c.setBackground(TERMINAL_BG); }
			if (c instanceof JTextComponent) {
				JTextComponent t = (JTextComponent) c;
				t.setFont(Theme.mono(Font.PLAIN, 12.5f));
				t.setForeground(TERMINAL_FG);
				t.setCaretColor(Theme.LED_GREEN_BRIGHT);
				t.setSelectionColor(new Color(0x2E6BD8));
				t.setSelectedTextColor(Color.WHITE);
				t.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
			} else if (c instanceof JLabel && ((JLabel) c).getIcon() == null) {
				c.setFont(Theme.mono(Font.BOLD, 12.5f));
				c.setForeground(Theme.LED_GREEN_BRIGHT);
			} else if (c instanceof JScrollPane) {
				JScrollPane sp = (JScrollPane) c;
				sp.getViewport().setBackground(TERMINAL_BG);
				sp.setBackground(TERMINAL_BG);
				for (JScrollBar bar : new JScrollBar[] { sp.getVerticalScrollBar(), sp.getHorizontalScrollBar() }) {
					if (bar != null) {
						bar.setBackground(TERMINAL_BG);
						// The track colour matches TERMINAL_BG.
						bar.putClientProperty("FlatLaf.style",
								"track: #0E1620; thumb: #33475B; "
										+ "hoverThumbColor: #4A5B6C; pressedThumbColor: #5B6B7C");
					}
				}
			}
			if (c instanceof Container) {
				styleTerminal((Container) c);
			}
		}
	}

	/** Gestaltet die Taskleiste des Desktops. */
	private static void styleDesktop(GUIDesktopPanel dp) {
		if (dp.getClientProperty(KEY_DONE) != null) {
			return;
		}
		dp.putClientProperty(KEY_DONE, Boolean.TRUE);
		final LayoutManager lm = dp.getLayout();
		if (!(lm instanceof BorderLayout)) {
			return;
		}
		Component south = ((BorderLayout) lm).getLayoutComponent(BorderLayout.SOUTH);
		if (!(south instanceof JPanel)) {
			return;
		}
		JPanel panel = (JPanel) south;
		panel.setBackground(new Color(0x16222E));
		panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x2B3B4B)));
		for (Component c : panel.getComponents()) {
			if (c instanceof JButton) {
				JButton b = (JButton) c;
				b.setForeground(Color.WHITE);
				b.setFont(Theme.font(Font.BOLD, 13f));
				b.putClientProperty("JButton.buttonType", "borderless");
				b.setFocusPainted(false);
				b.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
			}
		}
	}

	/** Sucht rekursiv alle Komponenten der Klasse c unterhalb von parent. */
	private static <T> List<T> find(Container parent, Class<T> c) {
		List<T> out = new ArrayList<>();
		for (Component child : parent.getComponents()) {
			if (c.isInstance(child)) {
				// Unchecked cast, backed by isInstance just above. Only descendants are returned,
				// in depth-first order, never parent itself.
				out.add((T) child);
			}
			if (child instanceof Container) {
				out.addAll(find((Container) child, c));
			}
		}
		return out;
	}

	/**
	 * Liest die Terminal-Befehle fuer den Lernpfad mit, bevor die urspruenglichen
	 * KeyListener sie ausfuehren; "tracert" wird dabei zu "traceroute".
	 */
	private static void watchCommands(GUIApplicationWindow window, JTextField input) {
		if (input.getClientProperty(KEY_DONE) != null) {
			return;
		}
		input.putClientProperty(KEY_DONE, Boolean.TRUE);
		// AWT calls key listeners in the order they were added. Removing and re-adding the
		// existing ones puts ours first.
		KeyListener[] original = input.getKeyListeners();
		for (KeyListener l : original) {
			input.removeKeyListener(l);
		}
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_ENTER) {
					return;
				}
				String line = input.getText().trim();
				if (line.isEmpty()) {
					return;
				}

				if (line.matches("(?i)tracert(\\s.*)?")) {
					line = "traceroute" + line.substring(7);
					input.setText(line);
				}
				try {
					// The line is trimmed and non-empty, so parts[0] is the command. The argument
					// list may be empty.
					String[] parts = line.split("\\s+");
					Lernpfad.befehl(window.holeAnwendung().getSystemSoftware().getKnoten(), parts[0],
							Arrays.asList(parts).subList(1, parts.length));
				} catch (RuntimeException ignored) {
				}
			}
		});
		for (KeyListener l : original) { // danach wieder anhaengen, damit unserer zuerst laeuft
			input.addKeyListener(l);
		}
	}

	/**
	 * Richtet beim ersten Oeffnen bzw. Aktivieren das Hauptfenster ein und
	 * faerbt neu geoeffnete Fenster ein.
	 */
	private static void onWindow(WindowEvent we) {
		Window w = we.getWindow();
		int id = we.getID();
		if (id != WindowEvent.WINDOW_OPENED && id != WindowEvent.WINDOW_ACTIVATED) {
			return;
		}

		if (w instanceof JMainFrame && !mainFrameReady) {
			// The flag is set before setup, so onMainFrame runs at most once, even if it throws.
			mainFrameReady = true;
			onMainFrame((JMainFrame) w);
		}
		if (id == WindowEvent.WINDOW_OPENED && w instanceof RootPaneContainer) {
			// Only the content pane itself is recoloured here; its children are handled by
			// process.
			themeFarben(((RootPaneContainer) w).getContentPane());
			Dialoge.beimOeffnen(w);
		}

		if (!w.isVisible()) {
			return;
		}

	}

	private static void onMainFrame(JMainFrame frame) {
		// Programm-Icons in allen vorhandenen Groessen
		List<Image> icons = new ArrayList<>();
		// Missing sizes are skipped. If none exist, the frame keeps its default icon.
		for (int size : new int[] { 16, 24, 32, 48, 64, 128, 256 }) {
			URL url = Enhancer.class.getResource("/gfx/modern/app/zalnerex-" + size + ".png");
			if (url != null) {
				icons.add(new ImageIcon(url).getImage());
			}
		}
		if (!icons.isEmpty()) {
			frame.setIconImages(icons);
		}

		Overlay.install(frame.getRootPane());
		Lernpfad.install(frame);
		// Our own setTitle fires this listener again. The new title no longer starts with "ZALNEREX"
		// (the check is case-sensitive), so retitle returns at once.
		frame.addPropertyChangeListener("title", e -> retitle(frame));
		retitle(frame);
		for (JScrollPane sp : find(frame.getContentPane(), JScrollPane.class)) {
			flatten(sp);
		}
		flatten(GUIContainer.getGUIContainer().getScrollPane());
		flatten(GUIContainer.getGUIContainer().getSimpanel());
		JScrollPane sb = GUIContainer.getGUIContainer().getSidebarScrollpane();
		flatten(sb);
		sb.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Scrolls 16 pixels per wheel notch or arrow step.
		sb.getVerticalScrollBar().setUnitIncrement(16);
		Leinwand.einrichten();
	}

	/** Ersetzt das fuehrende "ZALNEREX" im Fenstertitel durch den Produktnamen. */
	private static void retitle(JMainFrame frame) {
		String t = frame.getTitle();
		if (t == null || !t.startsWith("ZALNEREX")) {
			return;
		}

		// substring(8) drops the eight characters of "ZALNEREX" and keeps the rest. "ZALNEREX - a.fls"
		// becomes PRODUCT + " - a.fls".
		frame.setTitle(PRODUCT + (Klausur.AKTIV ? " – " + Texts.get("klausur") : "") + t.substring(8));
	}

	/*
	 * Vergroessert das noch unsichtbare, hoechstens 1040 Pixel breite Hauptfenster
	 * auf grossen Bildschirmen und zentriert es.
	 */
	private static void sizeMainFrame(Container anchor) {
		Window w = SwingUtilities.getWindowAncestor(anchor);
		// Resizing happens only while the main frame is still invisible; once shown, it is never
		// resized here.
		if (!(w instanceof JMainFrame && !w.isVisible())) {
			return;
		}
		frameSized = true;

		Rectangle s = w.getBounds();
		Rectangle screen = w.getGraphicsConfiguration().getBounds();
		// Frames already wider than 1040 pixels, and screens narrower than 1100, are left
		// unchanged.
		if (s.width > 1040 || screen.width < 1100) {
			return;
		}

		// On a 1920x1080 screen: width min(1360, 1766) = 1360, height min(860, 972) = 860, placed
		// at (280, 110). On 1280x800: 1177x720.
		int breite = Math.min(1360, (int) (screen.width * 0.92));
		int hoehe = Math.min(860, (int) (screen.height * 0.90));
		w.setBounds(
				new Rectangle(screen.x + (screen.width - breite) / 2,
						screen.y + (screen.height - hoehe) / 2, breite, hoehe));
	}

	/** Entfernt Rahmen und Viewport-Rahmen einer Scrollpane. */
	private static void flatten(JScrollPane sp) {
		if (sp != null) {
			sp.setBorder(BorderFactory.createEmptyBorder());
			sp.setViewportBorder(null);
		}
	}

	/**
	 * Ermittelt anhand des echten Zeigerorts die Kachel unter der Maus und
	 * setzt im Aktionsmodus den Hand-Cursor ueber Rechnern.
	 */
	private static void onMouse(MouseEvent me) {
		int id = me.getID();
		// MOUSE_EXITED is included so the hover can be cleared.
		if (id != MouseEvent.MOUSE_MOVED && id != MouseEvent.MOUSE_DRAGGED && id != MouseEvent.MOUSE_EXITED) {
			return;
		}

		Component src = me.getComponent();
		if (src == null || !(SwingUtilities.getWindowAncestor(src) instanceof JMainFrame
				|| src instanceof JMainFrame)) {
			return;
		}
		JComponent target = null;
		// An exit from an inner component skips the search and clears the hover. An exit from the
		// frame still runs the block so the cursor gets reset.
		if (id != MouseEvent.MOUSE_EXITED || src instanceof JMainFrame) {
			// Screen coordinates, because the event source differs from the tiles being tested.
			Point p = me.getLocationOnScreen();
			GUIContainer con = GUIContainer.getGUIContainer();
			if (con.getActiveSite() != GUIContainer.DOKUMENTATION) {
				for (GUIKnotenItem item : con.getKnotenItems()) {
					JSidebarButton btn = item.getImageLabel();
					// No break, so the last matching tile wins.
					if (hit(btn, p)) {
						target = btn;
					}
				}
			}
			/* Eintraege der Seitenleiste im Entwurfsmodus */
			if (target == null && con.getActiveSite() == GUIContainer.ENTWURF) {
				for (Component c : con.getSidebar().getLeistenpanel().getComponents()) {
					if (c instanceof JComponent && ((JComponent) c).getClientProperty("zalnerexModern.sidebarItem") != null
							&& hit((JComponent) c, p)) {
						target = (JComponent) c;
					}
				}
			}
			if (id == MouseEvent.MOUSE_EXITED) {
				target = null;
			}
			// The cursor is changed only in simulation mode.
			if (con.getActiveSite() == GUIContainer.SIMULATION) {
				GUINetworkPanel dp = con.getDesignpanel();
				boolean pointer = false;
				if (target != null) {
					for (GUIKnotenItem item : con.getKnotenItems()) {
						if (item.getImageLabel() == target && item.getKnoten() instanceof Host) {
							pointer = true;
						}
					}
				}
				dp.setCursor(pointer ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
						: java.awt.Cursor.getDefaultCursor());
			}
		}
		// Old and new tile are repainted only when the hover actually changes.
		if (target != hovered) {
			JComponent old = hovered;
			hovered = target;
			repaintHover(old);
			repaintHover(target);
		}
	}

	/** Zeichnet die Kachel samt einem Rand von 4 Pixeln im Elternelement neu. */
	private static void repaintHover(JComponent tile) {
		if (tile == null) {
			return;
		}
		tile.repaint();
		if (tile.getParent() != null) {
			Container p = tile.getParent();
			// Repaints a full-width strip 4 pixels above and below the tile. For y=100 and height
			// 64, that is y=96 with height 72.
			p.repaint(0, tile.getY() - 4, p.getWidth(), tile.getHeight() + 8);
		}
	}

	private static boolean hit(JComponent tile, Point screenPoint) {
		if (tile == null || !tile.isShowing()) {
			return false;
		}
		Point c = new Point(screenPoint);
		SwingUtilities.convertPointFromScreen(c, tile);
		// Half-open bounds: x equal to the width lies outside.
		return c.x >= 0 && c.y >= 0 && c.x < tile.getWidth() && c.y < tile.getHeight();
	}
}
