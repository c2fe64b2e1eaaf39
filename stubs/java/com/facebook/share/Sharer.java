// Stand-in for Facebook Share (com.facebook.share.Sharer): the result type of a share dialog.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
