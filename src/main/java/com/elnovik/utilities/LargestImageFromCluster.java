/*
 * Chooses the picture for an item by scanning its image names, reading each size with
 * ImageLoader.getImageResolution and keeping the largest area. It then turns the winning name into
 * a URL with ImageLoader.getImageUrl, or falls back to the thumbnail URL.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.List;

/**
 * Picks the picture to show for an item: the largest (by area) of its moreImageNames whose size
 * ImageLoader can read from the name, else its thumbnailUrl with an unknown size (-1 x -1).
 */
public class LargestImageFromCluster {

    public ImageDetails getLargestImageFromItem(RelatedItems item) {
        String largestName = null;
        int largestWidth = -1;
        int largestHeight = -1;

        // A null list counts the same as an empty one and leads to the thumbnail fallback.
        List<String> imageNames = item.getMoreImageNames();
        if (imageNames != null) {
            for (String imageName : imageNames) {
                if (imageName == null || imageName.isEmpty()) {
                    continue;
                }
                int[] resolution = ImageLoader.getImageResolution(imageName);
                // Names without a readable "WIDTHxHEIGHT" come back as {-1, -1} and are skipped,
                // as are zero sizes, so an unsized name never wins.
                if (resolution == null || resolution.length < 2 || resolution[0] <= 0 || resolution[1] <= 0) {
                    continue;
                }
                // Areas are multiplied as long so large sizes cannot overflow an int. The strict
                // ">" keeps the first of equal areas: "a_640x360" and then "b_360x640" are both
                // 230400, so "a_640x360" stays.
                if (largestName == null || (long) resolution[0] * resolution[1] > (long) largestWidth * largestHeight) {
                    largestName = imageName;
                    largestWidth = resolution[0];
                    largestHeight = resolution[1];
                }
            }
        }

        if (largestName != null) {
            return new ImageDetails(ImageLoader.getImageUrl(largestName), largestWidth, largestHeight);
        }
        // A width and height of -1 tell callers the fallback thumbnail's size is unknown.
        return new ImageDetails(item.getThumbnailUrl(), -1, -1);
    }

    public static class ImageDetails {
        private final String imageUrl;
        private final int width;
        private final int height;

        public ImageDetails(String imageUrl, int width, int height) {
            this.imageUrl = imageUrl;
            this.width = width;
            this.height = height;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
