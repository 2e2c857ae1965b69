/*
 * Checks single rules of the load classes without a network: variable substitution, value capture
 * between markers, how a task builds its URL and POST body, and how ScriptMaker nests tasks and
 * turns constants into variables.
 */
package com.selnolia.jload.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the rules the load jobs rest on, where the jobs' own tests don't reach
public class RulesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void substituteVarsPrefersScriptVariables() {
        HashMap vars = new HashMap();
        vars.put("A", "1");
        vars.put("LOGIN", "script");
        // Script variables win over the user. $LOGIN$ takes script from vars, $PASSWORD$ falls
        // back to the user's pw, and adjacent tokens split cleanly into x, 1, script, -, pw.
        assertEquals("x1script-pw", Util.substituteVars("x$A$$LOGIN$-$PASSWORD$", vars, new User("user", "pw"), "e"));
    }

    @Test
    public void findValueCutsAfterFirstLeading() {
        Variable v = new Variable();
        v.setLeading("[");
        v.setTrailing("]");
        // The ] before the first [ is skipped, and only the first bracketed value is taken, so 5
        // and not 6.
        assertEquals("5", v.findValue("]x[5] [6]"));
        assertNull(v.findValue(null));
        v.setValue("c");
        // A fixed value, once set, overrides whatever the text holds.
        assertEquals("c", v.findValue("[7]"));
    }

    @Test
    public void postWithoutParametersSendsEmptyBodyAndNoQuery() {
        Task post = new Task();
        post.setMethod("POST");
        post.setPath("/p");
        // No parameters give a zero-length body, not null.
        assertEquals(0, post.buildPostData(new HashMap(), null).length);
        Parameter p = new Parameter();
        p.setName("a");
        p.setValue("1");
        post.addParameter(p);
        // buildURL adds no query for a POST, even with a parameter.
        assertEquals(post.getPath(), post.buildURL(new HashMap(), null));
        post.setMethod("GET");
        // A GET builds no body data.
        assertNull(post.buildPostData(new HashMap(), null));
    }

    @Test
    public void scriptMakerNestsTasksAndConstants() throws Exception {
        File file = new File(dir.getRoot(), "s.xml");
        FileWriter w = new FileWriter(file);
        w.write("<script name='s'>\n  <task name='a' method='GET'><request path='/a'/>"
                + "<task name='b' method='GET'><request path='/b'/><task name='c' method='GET'><request path='/c'/></task></task>"
                + "<response><variable name='V'><leading>[</leading><trailing>]</trailing></variable></response></task>"
                + "<constants><constant name='K'> k </constant></constants></script>");
        w.close();

        ScriptMaker script = new ScriptMaker(file.getPath());

        // There are two top-level entries, task a and the constants block, since b and c nest
        // inside a.
        assertEquals(2, script.getTasks().size());
        Task a = (Task) script.getTasks().get(0);
        Task b = (Task) a.getSubtasks().get(0);
        assertEquals(1, a.getSubtasks().size());
        assertEquals("c", ((Task) b.getSubtasks().get(0)).getName());
        HashMap vars = new HashMap();
        a.findVariables("[v]", vars);
        b.findVariables("[w]", vars);
        ((Task) script.getTasks().get(1)).findVariables(null, vars);
        assertEquals(2, vars.size());
        assertEquals("v", vars.get("V"));
        // V came from a's response, b added nothing for [w], and the constant's surrounding spaces
        // are trimmed.
        assertEquals("k", vars.get("K"));
    }

}
