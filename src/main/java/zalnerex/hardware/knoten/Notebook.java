package zalnerex.hardware.knoten;

/** Ein Notebook (Laptop), das auch per WLAN arbeiten kann. */
public class Notebook extends Host {
}
