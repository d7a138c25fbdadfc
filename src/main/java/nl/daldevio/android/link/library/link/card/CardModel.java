package nl.daldevio.android.link.library.link.card;

/**
 * A card of the home response.
 */
public class CardModel {
}
