package zalnerex.hardware.knoten;

/** Ein Arbeitsplatzrechner. */
public class Rechner extends Host {
}
