package com.talvetra.dailyaha.tile.adapter;

/**
 * MainActivity only keeps an instance; nothing registers it for updates.
 */
public class MyLocationListener {
}
