/*
 * Pins down how EpubCfi parses and rewrites paths: step lists with id assertions, rejected paths,
 * spine index lookup, splitting and collapsing a range, and removing an id assertion.
 */
package app.epubcfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class EpubCfiTest {

    @Test
    public void parsesTheStepsOfAPath() throws Exception {
        // The five steps are /6, /4[chap01ref], /4, /2 and /1; the '!' indirection and the ':3'
        // offset add no step of their own.
        List steps = EpubCfi.parse("/6/4[chap01ref]!/4/2/1:3");
        assertEquals(5, steps.size());
        assertEquals(4, ((CfiStep) steps.get(1)).index);
        assertEquals("chap01ref", ((CfiStep) steps.get(1)).idAssertion);
        assertEquals(1, ((CfiStep) steps.get(4)).index);
        assertNull(((CfiStep) steps.get(4)).idAssertion);
    }

    @Test
    public void rejectsEmptyPathsAndOddStepsBeforeTheLast() {
        assertThrows(CfiParseException.class, () -> EpubCfi.parse(""));
        assertThrows(CfiParseException.class, () -> EpubCfi.parse("/3/4"));
        assertThrows(CfiParseException.class, () -> EpubCfi.parse("/4[a^"));
    }

    @Test
    public void findsTheSpineIndexAndCollapsesARange() {
        // The spine step /14 gives 6, which is 14 / 2 − 1; a path that does not begin with /6
        // gives -1.
        assertEquals(6, EpubCfi.parseSpineIndex("epubcfi(/6/14!/4)"));
        assertEquals(-1, EpubCfi.parseSpineIndex("epubcfi(/4/14!/4)"));
        assertEquals(Arrays.asList("/6/4!/4", "/10/2", "/10/3"), EpubCfi.splitParts("epubcfi(/6/4!/4,/10/2,/10/3)"));
        // Both range ends start with /10, so that step moves into the shared path and each end
        // keeps only its last step.
        assertEquals("epubcfi(/6/4!/4/10,/2,/3)", EpubCfi.collapseCommonPrefix("epubcfi(/6/4!/4,/10/2,/10/3)"));
        assertEquals("epubcfi(/6/4!/2)", EpubCfi.removeFirstAssertion("epubcfi(/6/4[id]!/2)"));
    }
}
