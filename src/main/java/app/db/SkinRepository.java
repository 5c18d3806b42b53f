/*
 * Declares storage for Annotation records addressed by mark id or by uuid: lookup, rename,
 * scoring, saving or replacing a uuid's list, page-range matching, counting and deletion. Most of
 * its list queries return a raw List, so the interface does not fix their element types.
 */
package app.db;

import app.books.api.Annotation;

import java.util.List;

public interface SkinRepository {

    Annotation findItem(String markId);

    int countFor(String uuid);

    void deleteNames(String[] uuids);

    void rename(String markId, String memo);

    boolean isFull(String uuid);

    List queryPairs(String uuid, String defaultText);


    boolean isEnabled(String uuid);
    List queryList(String uuid);

    List listFor(String uuid);

    void saveAll(List<String> markIds);

    void setScore(String markId, double progress);

    void saveForKey(String uuid, List<Annotation> list);

    void replaceList(String uuid, List<Annotation> list);

    void deleteOne(String uuid);

    boolean matchRange(String uuid, String markJson, int page, int totalPage);

    void remove(String markId);

    String getValue(String uuid);
}
