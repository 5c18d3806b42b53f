package app.solnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class SolneVexTest {

    @Test
    public void parsesTheStepsOfAPath() throws Exception {
        List steps = SolneVex.parse("/6/4[chap01ref]!/4/2/1:3");
        assertEquals(5, steps.size());
        assertEquals(4, ((CfiStep) steps.get(1)).index);
        assertEquals("chap01ref", ((CfiStep) steps.get(1)).idAssertion);
        assertEquals(1, ((CfiStep) steps.get(4)).index);
        assertNull(((CfiStep) steps.get(4)).idAssertion);
    }

    @Test
    public void rejectsEmptyPathsAndOddStepsBeforeTheLast() {
        assertThrows(CfiParseException.class, () -> SolneVex.parse(""));
        assertThrows(CfiParseException.class, () -> SolneVex.parse("/3/4"));
        assertThrows(CfiParseException.class, () -> SolneVex.parse("/4[a^"));
    }

    @Test
    public void findsTheSpineIndexAndCollapsesARange() {
        assertEquals(6, SolneVex.parseSpineIndex("solnevex(/6/14!/4)"));
        assertEquals(-1, SolneVex.parseSpineIndex("solnevex(/4/14!/4)"));
        assertEquals(Arrays.asList("/6/4!/4", "/10/2", "/10/3"), SolneVex.splitParts("solnevex(/6/4!/4,/10/2,/10/3)"));
        assertEquals("solnevex(/6/4!/4/10,/2,/3)", SolneVex.collapseCommonPrefix("solnevex(/6/4!/4,/10/2,/10/3)"));
        assertEquals("solnevex(/6/4!/2)", SolneVex.removeFirstAssertion("solnevex(/6/4[id]!/2)"));
    }
}
