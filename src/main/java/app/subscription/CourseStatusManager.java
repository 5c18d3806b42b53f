/*
 * Tracks subscription courses of three kinds, MAX, MAGAZINE and SCHOOL. It keeps an in-memory map
 * of each course's entry state and a list of name-based rules, and it reads and writes one
 * persisted on/off flag per course through AppPreferences, keyed by the course id. Per-course
 * results arrive as HashMaps from CourseKind to EntryResult. resolveResult compares them against
 * the flags already stored, while storeResults or storeAllFlags write new flags; a comparison made
 * after storing the same map would find no newly successful course. States set by setState or
 * setAllStates are read back by getPendingCourses, isPending, allStatesAre and hasNothingPending,
 * and the rules are scanned linearly by isAvailable, isRuleActive and matchesRule.
 */
package app.subscription;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class CourseStatusManager
{
    /**
     * Raw list of CourseRule objects appended by addRule; nothing in this class removes them.
     */
    private final ArrayList rules;
    /**
     * Maps CourseKind to EntryState and is empty until setState or setAllStates runs, so a course
     * never set is neither pending nor in any state.
     */
    private final HashMap states;

    public CourseStatusManager()
    {
        this.rules = new ArrayList();
        this.states = new HashMap();
    }

    /**
     * No duplicate check: two rules for the same name and course are both scanned, and any one
     * that qualifies makes a rule check succeed.
     */
    public void addRule(String name, CourseKind course, boolean enabled, boolean exclusive)
    {
        CourseRule courseRule = new CourseRule( name, course, enabled, exclusive );
        this.rules.add(courseRule);
    }

    /**
     * Walks the courses in declaration order, comparing each new result with the flag previously
     * stored for that course, and returns null when no course sets an answer. Example: MAX stored
     * true with LOGIN_FAILED sets LOGIN_FAILED; MAGAZINE stored false with SUCCESS_ENTRY then
     * replaces it with SUCCESS_ENTRY; SCHOOL stored true with NO_ENTRY leaves SUCCESS_ENTRY,
     * because a success is never overwritten.
     */
    public EntryResult resolveResult( Context context, HashMap results )
    {
        KReaderLog.warn("differenceCheck : " + results);
        EntryResult resp = null;
        CourseKind[] courseKinds = this.courseKinds();
        int i = 0;

        for ( int len = courseKinds.length; i < len; ++i )
        {
            CourseKind kind = courseKinds[i];
            KReaderLog.warn(kind + AppStrings.LOG_SEPARATOR + results.get(kind) );
            boolean oldvalue = AppPreferences.isSettingEnabledForCode(context, kind.getId() );
            KReaderLog.warn(kind + " oldvalue : " + oldvalue);
            // A deleted-contents result for any course ends the scan at once, ahead of any success
            // found on earlier courses.
            if( results.get(kind) == EntryResult.NOENTRY_CONTENTS_DELETED )
            {
                return EntryResult.NOENTRY_CONTENTS_DELETED;
            }
            else if ( oldvalue == false && results.get(kind) == EntryResult.SUCCESS_ENTRY )
            {
                resp = EntryResult.SUCCESS_ENTRY;
            }
            else if ( oldvalue == true )
            {
                // A failure on a flagged course is reported unless a newly gained success was
                // already found, and a later failure replaces an earlier one. A course missing
                // from the map gives null here, which can reset resp to null.
                if ( results.get(kind) != EntryResult.SUCCESS_ENTRY && resp != EntryResult.SUCCESS_ENTRY)
                {
                    resp = (EntryResult) results.get(kind);
                }
            }
            KReaderLog.warn("resp : " + resp);
        }

        return resp;
    }

    /**
     * Linear search by numeric id; the Integer is unboxed for the comparison, and a null code
     * returns null instead of throwing. Ids outside 1 to 3 also give null.
     */
    public CourseKind courseByCode( Integer code )
    {
        CourseKind[] courseKinds;
        int length;
        int key;
        CourseKind kind;

        if ( code != null )
        {
            for (courseKinds = CourseKind.values(), key = 0, length = courseKinds.length; key < length; ++key) {
                kind = courseKinds[key];
                if ( kind.getId() == code)
                {
                    return kind;
                }
            }
        }
        return null;
    }

    public EntryState getState( CourseKind kind )
    {
        return (EntryState) this.states.get(kind);
    }

    /**
     * values() returns a new array on each call, so changing it does not affect later calls.
     */
    public CourseKind[] courseKinds()
    {
        return CourseKind.values();
    }

    /**
     * Looks courses up by id, counting down from the number of kinds: with three kinds it asks for
     * ids 3, 2, 1 and returns SCHOOL, MAGAZINE, MAX. This depends on ids running from 1 to the
     * constant count; an id with no course is skipped.
     */
    public LinkedList getCourseList()
    {
        LinkedList linkedList = new LinkedList();
        CourseKind[] courseKinds = this.courseKinds();
        int l = 0;

        for(int len = courseKinds.length; l < len; ++l )
        {
            int k = len - l;
            CourseKind kind = this.courseByCode(k);
            if ( kind != null )
            {
                linkedList.add(this.courseByCode(k));
            }
        }

        return linkedList;
    }

    /**
     * Order follows HashMap iteration, not course order, and a null state is not pending.
     */
    public ArrayList getPendingCourses()
    {
        ArrayList arrayList = new ArrayList();
        Iterator it = this.states.entrySet().iterator();

        while ( it.hasNext() )
        {
            final Map.Entry entry = (Map.Entry)it.next();
            if ( EntryState.ENTRY != entry.getValue() &&
                    EntryState.IN_PROGRESS != entry.getValue() )
            {
                continue;
            }

            arrayList.add(entry.getKey());
        }

        return arrayList;
    }

    /**
     * Same lookup as courseByCode over EntryResult codes; null or an unknown code gives null.
     */
    public EntryResult resultByCode( Integer code )
    {
        EntryResult[] entryResults;
        int length;
        int key;
        EntryResult result;

        if ( code != null )
        {
            for (entryResults = EntryResult.values(), key = 0, length = entryResults.length; key < length; ++key) {
                result = entryResults[key];
                if ( result.getCode() == code )
                {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Builds a result map covering every course with the one given result, in the shape that
     * resolveResult, storeResults and the result predicates take.
     */
    public HashMap allCoursesWith( EntryResult successEntry )
    {
        HashMap map = new HashMap();
        CourseKind[] courseKinds = CourseKind.values();
        int i = 0;

        for(int len = courseKinds.length; i < len; ++i )
        {
            map.put(courseKinds[i], successEntry);
        }

        return map;
    }

    /**
     * Null or an unknown code returns null, and setState then stores that null as the course's
     * state.
     */
    public EntryState stateByCode( Integer code )
    {
        EntryState[] entryStates;
        int length;
        int i;
        EntryState state;

        if ( code != null )
        {
            for (entryStates = EntryState.values(), i = 0, length = entryStates.length; i < length; ++i) {
                state = entryStates[i];
                if ( state.getCode() == code )
                {
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * For each course in turn, scans every rule and returns true at the first one whose name and
     * course match, that is enabled and that is not exclusive. With no rules it returns false. A
     * null name throws when the first rule compares it.
     */
    public boolean isAvailable( String name )
    {
        CourseKind[] courseKinds = this.courseKinds();
        int i = 0;

        for(int len = courseKinds.length; i < len; ++i )
        {
            CourseKind kind = courseKinds[i];
            Iterator iterator = this.rules.iterator();
            boolean rc;

            // In a do-while, continue jumps to the condition, which is always true here, so it
            // just moves to the next rule; only an exhausted iterator leaves through the break.
            do
            {
                if ( !iterator.hasNext() )
                {
                    break;
                }

                CourseRule rule = (CourseRule)iterator.next();
                rc = rule.matchesName(name);
                if ( !rc )
                {
                    continue;
                }

                rc = rule.matchesCourse(kind);
                if ( !rc )
                {
                    continue;
                }

                rc = rule.isEnabled();
                if ( !rc )
                {
                    continue;
                }

                rc = rule.isExclusive();
                if ( !rc )
                {
                    return true;
                }
            }
            while ( true );
        }

        return false;
    }

    // Returns true outside the BW build or while any course is still pending.
    public boolean hasNothingPending()
    {
        boolean isBwBuild;

        isBwBuild = BuildVariant.isBwBuild();

        if( !isBwBuild )
        {
            return true;
        }

        // The pending list is rebuilt here, so an empty states map yields false.
        boolean isEmpty = getPendingCourses().isEmpty();
        if ( isEmpty )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Reads the persisted flag for each course id and returns true at the first one set, false
     * when none is.
     */
    public boolean hasSavedCourse( Context context )
    {
        CourseKind[] courseKinds = CourseKind.values();
        int i = 0;

        for(int len = courseKinds.length; i < len; ++i )
        {
            CourseKind kind = courseKinds[i];
            if ( AppPreferences.isSettingEnabledForCode( context, kind.getId() ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Counterpart of isAvailable: true at the first enabled rule that matches the name and a
     * course and is exclusive.
     */
    public boolean isRuleActive( String name )
    {
        CourseKind[] courseKinds = this.courseKinds();
        int i = 0;

        for(int len = courseKinds.length; i < len; ++i )
        {
            CourseKind kind = courseKinds[i];
            Iterator iterator = this.rules.iterator();
            boolean rc;

            // Every path reaching the loop condition has rc false, since an exclusive match
            // returns first, so the loop ends only through the break.
            do
            {
                if ( !iterator.hasNext() )
                {
                    break;
                }

                CourseRule rule = (CourseRule)iterator.next();
                rc = rule.matchesName(name);
                if ( !rc )
                {
                    continue;
                }

                rc = rule.matchesCourse(kind);
                if ( !rc )
                {
                    continue;
                }

                rc = rule.isEnabled();
                if ( !rc )
                {
                    continue;
                }

                rc = rule.isExclusive();
                if ( rc )
                {
                    return true;
                }
            }
            while ( !rc );
        }

        return false;
    }

    /**
     * An empty map gives false, so this is never true before any state is set; otherwise each
     * stored value, including a null one, must be the given constant.
     */
    public boolean allStatesAre( EntryState state )
    {
        if ( this.states.isEmpty() )
        {
            return false;
        }

        Iterator iterator = this.states.entrySet().iterator();

        while ( true )
        {
            if ( !iterator.hasNext() )
            {
                return true;
            }
            
            Map.Entry entry = (Map.Entry)iterator.next();
            if ( state != entry.getValue() )
            {
            	break;
            }
        }

        return false;
    }

    /**
     * Builds the full pending list on each call.
     */
    public boolean isPending( CourseKind kind )
    {
        return this.getPendingCourses().contains(kind);
    }

    /**
     * The int code is boxed for resultByCode; an unknown code gives null, so passing a null result
     * with an unknown code returns true.
     */
    public boolean hasResult( int code, EntryResult result )
    {
        if ( result != this.resultByCode(code) )
        {
            return false;
        }

        return true;
    }

    /**
     * Stops at the first entry whose value is not the given result. An empty map gives true, and a
     * null value matches only a null result.
     */
    public boolean allResultsAre( HashMap results, EntryResult result )
    {
        boolean rc;
        Iterator iterator = results.entrySet().iterator();

        do
        {
            if ( !iterator.hasNext() )
            {
                return true;
            }
            
            Map.Entry entry = (Map.Entry)iterator.next();
            rc = result == entry.getValue();
        }
        while ( rc );

        return false;
    }

    /**
     * Stops at the first matching value; an empty map gives false.
     */
    public boolean anyResultIs( HashMap results, EntryResult result )
    {
        boolean rc;
        Iterator iterator = results.entrySet().iterator();

        do
        {
            if ( !iterator.hasNext() )
            {
                return false;
            }
            
            Map.Entry entry = (Map.Entry)iterator.next();
            rc = result == entry.getValue();
        }
        while ( !rc );

        return true;
    }

    /**
     * Checks one given course and ignores the exclusive flag: true at the first enabled rule
     * matching both name and course, false when the list runs out.
     */
    public boolean matchesRule( String name, CourseKind course )
    {
        boolean rc;
        Iterator iterator = this.rules.iterator();

        // A continue reaches the condition with rc false and moves to the next rule; rc becomes
        // true only for a matching enabled rule, which ends the loop and returns true.
        do
        {
            if ( !iterator.hasNext() )
            {
                return false;
            }
            
            CourseRule rule = (CourseRule)iterator.next();
            rc = rule.matchesName(name);
            if ( !rc )
            {
                continue;
            }

            rc = rule.matchesCourse(course);
            if ( !rc )
            {
                continue;
            }

            rc = rule.isEnabled();
        }
        while ( !rc );

        return true;
    }

    /**
     * Overwrites the state of every course, adding entries for courses not yet in the map.
     */
    public void setAllStates( EntryState state )
    {
        final CourseKind[] values = CourseKind.values();
        int n = 0;

        for (int length = values.length, i = n; i < length; ++i) {
            final CourseKind courseKind = values[i];
            this.states.put(courseKind, state);
        }
    }

    /**
     * An unknown course code is ignored; a known course with an unknown state code stores null,
     * which counts as not pending.
     */
    public void setState( int code, int state )
    {
        final CourseKind course = this.courseByCode(code);
        if ( course != null )
        {
            this.states.put(this.courseByCode(code), stateByCode(state));
        }
    }

    /**
     * Writes the same flag for every course id; afterwards resolveResult treats every course as
     * already flagged (true) or as able to gain a new success (false).
     */
    public void storeAllFlags( Context context, boolean value )
    {
        CourseKind[] courseKinds = CourseKind.values();
        int i = 0;

        for(int len = courseKinds.length; i < len; ++i )
        {
            CourseKind kind = courseKinds[i];
            AppPreferences.setSettingForCode( context, kind.getId(), value);
        }
    }

    /**
     * Persists true only for SUCCESS_ENTRY and false for any other result; courses absent from the
     * map keep their stored flag.
     */
    public void storeResults( Context context, HashMap results )
    {
        Iterator iterator = results.entrySet().iterator();


        while( iterator.hasNext() )
        {

            Map.Entry entry = (Map.Entry)iterator.next();

            AppPreferences.setSettingForCode( context, ((CourseKind)entry.getKey()).getId(), (EntryResult.SUCCESS_ENTRY == entry.getValue()) );
        }
    }

    /**
     * Returns LOGIN_FAILED or FALIED_OTHER for the first such entry met; with both present, the
     * winner depends on HashMap iteration order. Other failures, such as TIMEOUT or NO_ENTRY, are
     * not reported and give null.
     */
    public EntryResult firstFailure( HashMap results )
    {
        Iterator iterator = results.entrySet().iterator();

        while ( iterator.hasNext() )
        {
            Map.Entry entry = (Map.Entry)iterator.next();

            if ( EntryResult.LOGIN_FAILED == entry.getValue() )
            {
                return EntryResult.LOGIN_FAILED;
            }
            else if ( EntryResult.FALIED_OTHER == entry.getValue() )
            {
                return EntryResult.FALIED_OTHER;
            }
        }

        return null;
    }

    /**
     * The ids 1 to 3 are the persisted preference codes and the lookup keys for courseByCode;
     * getCourseList relies on them staying consecutive from 1.
     */
    public enum CourseKind
    {
        MAX(1, "novelCourseStatus", "4"),
        MAGAZINE(2, "magazineCourseStatus", "5"),
        SCHOOL(3, "schoolCourseStatus", "6");

        final int id;
        final String key;
        final String code;

        private CourseKind(final int id, final String key, final String code) {
            this.id = id;
            this.key = key;
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }

        public int getId() {
            return this.id;
        }

        public String getKey() {
            return this.key;
        }
    }

    /**
     * Codes are distinct, so resultByCode finds at most one constant; declaration order is not
     * code order.
     */
    public enum EntryResult
    {
        SUCCESS_ENTRY(2),
        MAX_COUNT(1),
        NO_ENTRY(-1),
        NO_TARGET(-2),
        NO_COURSE_INFO(-3),
        NOENTRY_CONTENTS_DELETED(-4),
        NICO_ONLY(-5),
        PARSE_FALIED(-6),
        LOGIN_FAILED(-7),
        FALIED_OTHER(0),
        TIMEOUT(99);

        final int code;

        private EntryResult(final int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Codes 1 to 5 are what setState and stateByCode accept; only ENTRY and IN_PROGRESS count as
     * pending.
     */
    public enum EntryState
    {
        ENTRY(1),
        NOT_ENTRY(2),
        IN_PROGRESS(3),
        NOT_ACTIVE_COURSE(4),
        NOT_PARSE(5);

        final int code;

        private EntryState(final int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Fields are final, so a rule is fixed once built and applies to one name and one course.
     */
    private static class CourseRule
    {
        private final CourseKind course;
        private final boolean enabled;
        private final boolean exclusive;
        private final String name;

        private CourseRule( String name, CourseKind kind, boolean enabled, boolean exclusive ) {
            this.name = name;
            this.course = kind;
            this.enabled = enabled;
            this.exclusive = exclusive;
        }

        private boolean isExclusive() {
            return this.exclusive;
        }

        private boolean matchesCourse( CourseKind kind )
        {
            if ( this.course != kind )
            {
                return false;
            }

            return true;
        }

        /**
         * Calls equals on the argument, so a null name throws NullPointerException rather than
         * returning false.
         */
        private boolean matchesName( String name )
        {
            return name.equals(this.name);
        }

        private boolean isEnabled() {
            return this.enabled;
        }
    }

    /**
     * Receives a result map in onResultsUpdated and a state map in onStatesUpdated, both raw
     * HashMaps like the ones the methods above take.
     */
    public interface StatusListener
    {
        void onResultsUpdated( HashMap results );

        void onStatesUpdated( HashMap states );
    }
}
