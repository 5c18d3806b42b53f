package app.reader.view;

/**
 * Where an advertisement page stands among the book's pages. The reader places none, so
 * BookPageView hands out an empty list of them.
 */
public class AdvertisementDeployment {
}
