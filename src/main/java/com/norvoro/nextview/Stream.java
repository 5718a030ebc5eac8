/*
 * Immutable channel record whose id, image, title, stream URL and category are set once through
 * the constructor; being Serializable, a whole list can travel as an intent extra.
 */
package com.norvoro.nextview;

import java.io.Serializable;

/**
 * One channel of the server's list. Serializable, as it is handed between activities in intents.
 */
public class Stream implements Serializable {
    private final int id;
    private final String image;
    private final String title;
    private final String url;
    private final String category;

    public Stream(int id, String image, String title, String url, String category) {
        this.id = id;
        this.image = image;
        this.title = title;
        this.url = url;
        this.category = category;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }
}
