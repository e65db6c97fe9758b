/*
 * Lets a fragment release an article view without knowing its concrete class.
 */
package com.talvetra.dailyaha.tile.news.adapter;

public interface ArticleView {

    public void onRelease();
}
