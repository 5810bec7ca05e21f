// Stand-in for CarouselView (not served here): the callback told which page was tapped.
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
