package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.RecyclableBitmap;

/**
 * One forecast entry of ShowWeatherActivity: its text and its picture.
 */
final class WeatherItem {

  private final String text;
  private final RecyclableBitmap image;

  WeatherItem(String text, RecyclableBitmap image) {
    this.text = text;
    this.image = image;
  }

  public final String getText() {
    return text;
  }

  public final RecyclableBitmap getImage() {
    return image;
  }
}
