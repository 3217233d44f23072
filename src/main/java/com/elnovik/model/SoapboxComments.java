/*
 * Flattens its top-level comments into one list with the newest thread first, each thread followed
 * by its replies in pre-order.
 */
package com.elnovik.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapboxComments extends BaseCommentsModel {
    List<Comment> comments;

    public SoapboxComments() {
        this.comments = new ArrayList<>();
        this.filtered = new ArrayList<>();
    }

    @Override
    protected List<Comment> flatten() {
        flatted = new ArrayList<>();
        // Sorts a copy, so the stored comments keep their order; filtered and flatted come from
        // the base model.
        ArrayList<Comment> comments = new ArrayList<>();
        for (Comment comment : this.comments) {
            comments.add(comment);
        }
        Collections.sort(comments);
        for (Comment comment : comments) {
            flatted.addAll(comment.flatten());
        }

        return flatted;
    }

}
