// Stand-in for Facebook Share (com.facebook.share.model.SharePhotoContent): photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharePhotoContent extends ShareContent<SharePhotoContent, SharePhotoContent.Builder> {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = Collections.unmodifiableList(new ArrayList<>(photos));
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    /** Valid when it holds at least one photo and every photo has a bitmap. */
    @Override
    public boolean isValid() {
        if (photos.isEmpty()) return false;
        for (SharePhoto p : photos) {
            // A photo with no bitmap fails here, though the Facebook SDK's check also accepts a
            // photo given by image URL.
            if (p == null || p.getBitmap() == null) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "photos " + photos.size();
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}
