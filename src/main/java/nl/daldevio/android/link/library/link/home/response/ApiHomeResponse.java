/*
 * Jackson target for the home reply: a list of cards plus the active preset. Unknown JSON
 * properties are ignored rather than failing the parse.
 */
package nl.daldevio.android.link.library.link.home.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import nl.daldevio.android.link.library.link.card.CardModel;
import nl.daldevio.android.link.library.link.preset.model.LinkPresetEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiHomeResponse {
    private List<CardModel> cards;
    /**
     * Stays unknown when the JSON has no preset or the one-argument constructor is used. The
     * two-argument constructor can set it to null.
     */
    private LinkPresetEnum preset = LinkPresetEnum.unknown;

    public ApiHomeResponse() {
        preset = LinkPresetEnum.unknown;
    }

    public ApiHomeResponse(List<CardModel> cards) {
        this.cards = cards;
    }

    public ApiHomeResponse(List<CardModel> cards, LinkPresetEnum preset) {
        this.cards = cards;
        this.preset = preset;
    }

    public List<CardModel> getCards() {
        return cards;
    }

    public void setCards(List<CardModel> cards) {
        this.cards = cards;
    }

    public LinkPresetEnum getPreset() {
        return preset;
    }

    public void setPreset(LinkPresetEnum preset) {
        this.preset = preset;
    }

}
