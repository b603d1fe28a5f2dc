package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Storyboard pictures of one device over a time span (request 1212).
 */
public class Storyboard implements Serializable {
    List<StoryboardImage> images = new ArrayList<StoryboardImage>();

    public Storyboard() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public Storyboard(Map<String, Object> map) {
        images = ModelValues.toList(map, "images", StoryboardImage.class);
    }

    public List<StoryboardImage> getImages() {
        return images;
    }
}
