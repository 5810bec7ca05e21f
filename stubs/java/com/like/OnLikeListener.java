// Stand-in for LikeButton (com.like, not served here): hears the button being liked or unliked.
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
