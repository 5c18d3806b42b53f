package app.reader.view;

/**
 * Builds the views of advertisement pages. BookPageView takes one and shows no advertisement.
 */
public interface AdvertisementViewProvider {
}
