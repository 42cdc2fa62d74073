package model;

import android.net.Uri;

/**
 * One card of widget/data.json: its image names under files/widget and what it links to.
 */
public class CardEntry {
    public final String image;
    public final String back;
    public final boolean sharp;
    public final Long poca;
    public final Long binder;
    public final String card;

    public CardEntry(String image, String back, boolean sharp, Long poca, Long binder, String card) {
        this.image = image;
        this.back = back;
        this.sharp = sharp;
        this.poca = poca;
        this.binder = binder;
        this.card = card;
    }

    /**
     * The app link that an "open" tap opens: the poca, else the card, else the binder, else the
     * widget's binder choice.
     */
    public String getLink() {
        if (poca != null) return "pocablanket://open/poca/" + poca;
        if (card != null) return "pocablanket://open/card/" + Uri.encode(card);
        if (binder != null) return "pocablanket://open/binder/" + binder;
        return "pocablanket://open/widget-binder";
    }
}
