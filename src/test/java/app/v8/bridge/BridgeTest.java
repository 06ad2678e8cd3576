/*
 * Runs scripts in the V8 engine and checks what they reach of Java through $java. This covers
 * classes, constructors, overloads, fields, script functions and objects used as Java interfaces,
 * view calls that give promises, closing of dropped Java objects, and bridge errors. Three tests
 * use ScriptTests.run and compare captured output. The others build an engine on the test thread
 * and drive its queued work with settle; opened counts the handles a script leaves open, and
 * collect forces collection.
 */
package app.v8.bridge;

import static app.ScriptTests.newEngine;
import static app.ScriptTests.output;
import static app.ScriptTests.run;
import static app.ScriptTests.settle;
import static app.ScriptTests.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.engine.PlutoJsEngine;


import app.ScriptTests.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Java from scripts, through the bridge as the V8 engine sets it up. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void scriptsUseJavaClassesMethodsAndFields() throws Throwable {
        String output = run(""
                + "const SB = $java.findClass('java.lang.StringBuilder'); const sb = new SB('a'); sb.append('b');\n"
                + "console.log(sb.toString(), sb.length());\n"
                + "const I = $java.findClass('java.lang.Integer'); console.log(I.parseInt('42') + 1, I.MAX_VALUE);\n"
                + "I.MAX_VALUE = 5; console.log(I.MAX_VALUE);\n"
                + "const P = $java.findClass('android.graphics.Point'); const p = new P(1, 2); p.x = 7; console.log(p.x, p.y);\n"
                + "const S = $java.findClass('java.lang.String'), A = $java.findClass('java.util.Arrays');\n"
                + "console.log(S.format('%s-%s', ['a', 'b']), S.format('%s+%s+%s', 'c', 'd', 'e'), S.format('none'));\n"
                + "try { S.format(); } catch (e) { console.log('no format without arguments'); }\n"
                + "const PB = $java.findClass('java.lang.ProcessBuilder');\n"
                + "console.log(new PB('ls', '-l').command().size(), new PB(['echo', 'hi']).command().size());\n"
                + "const l = new ($java.findClass('java.util.ArrayList'))(); l.add('x');\n"
                + "console.log($java.findClass('java.util.Collections').addAll(l, ['y', 'z']), l.toArray().join('|'));\n"
                + "console.log(new ($java.findClass('java.util.ArrayList'))(A.asList('x', 'y', 'z')).size());\n"
                + "try { $java.findClass('no.such.Type'); } catch (e) { console.log(e.message); }\n");

        // StringBuilder gives "ab" of length 2. parseInt("42") + 1 is 43. Assigning 5 to the final
        // MAX_VALUE leaves it at 2147483647 and does not fail. Point reads back 7 and 2. format
        // takes a script array as its varargs, or loose arguments, but fails with none. Both
        // ProcessBuilder forms hold 2 commands. addAll answers true. The copied list holds 3
        // items.
        assertEquals("ab 2\n43 2147483647\n2147483647\n7 2\na-b c+d+e none\nno format without arguments\n2 2\ntrue x|y|z\n3\nJava class not found: no.such.Type\n", output);
    }

    @Test
    public void jsFunctionsAndObjectsServeAsJavaInterfaces() throws Throwable {
        String output = run(""
                + "const L = $java.findClass('java.util.ArrayList'); const list = new L(); list.add(3); list.add(1); list.add(2);\n"
                + "$java.findClass('java.util.Collections').sort(list, function (a, b) { return a - b; });\n"
                + "console.log(list.toString());\n"
                + "const T = $java.findClass('java.lang.Thread'); new T({run: function () { console.log('run'); }}).run();\n"
                + "const C = $java.findClass('java.util.Collections'), O = $java.findClass('java.util.Objects');\n"
                + "const r = C.reverseOrder(function (a, b) { return a - b; }), o = C.reverseOrder({compare: function (a, b) { return a - b; }});\n"
                + "console.log(typeof O.hashCode(r), O.equals(r, o));\n");

        // sort uses the function as a Comparator, turning 3, 1, 2 into [1, 2, 3]. The object with
        // run serves as the Thread's Runnable, and run() calls it directly. A function and an
        // object with compare both serve as comparators; their reversed forms have numeric hash
        // codes and are not equal.
        assertEquals("[1, 2, 3]\nrun\nnumber false\n", output);
    }

    @Test
    public void viewMethodsRunOnTheMainThreadAndGivePromises() throws Throwable {
        PlutoJsEngine engine = newEngine();
        String output = output(() -> {
            engine.init();
            engine.doExecution(source(""
                    + "const v = new ($java.findClass('android.view.View'))(androidContext);\n"
                    + "v.setTag('hello').then(function () { return v.getTag(); })"
                    + ".then(function (tag) { console.log('tag', tag, $java.findClass('android.os.Looper').myLooper() != null); });\n"
                    + "console.log('called');\n"));
            // This line is printed before settle, so the expected order shows that the then
            // callbacks run only when settle pumps. "called" comes first because the script goes
            // on past setTag.
            System.out.println("main looper");
            settle(engine);
            // A failing call, on the main thread or not, leaves no more handles open than one that succeeds.
            String view = "new ($java.findClass('android.view.View'))(androidContext)";
            // Android's View.setTag(int, Object) throws for a key that is not an application
            // resource id, so this promise rejects and prints "rejected"; it must leave as few
            // open handles as the call that succeeds.
            assertEquals(opened(engine, view + ".setTag('a').then(function () {});"),
                    opened(engine, view + ".setTag(0, 'b').catch(function (e) { console.log('rejected'); });"));
            String parse = "$java.findClass('java.lang.Integer').parseInt";
            // parseInt with "x" fails inside the script and is caught by try. It must leave no
            // more handles open than the successful call.
            assertEquals(opened(engine, parse + "('1');"), opened(engine, "try { " + parse + "('x'); } catch (e) {}"));
            engine.destroy();
        });

        assertEquals("called\nmain looper\ntag hello true\nrejected\n", output);
    }

    @Test
    public void javaObjectIsClosedWhenItsLastJsReferenceIsReleased() throws Throwable {
        PlutoJsEngine engine = newEngine();
        Resource resource = new Resource();
        engine.put("resource", resource);
        engine.init();
        // hashCode makes the bridge wrap the Resource; kept holds a second script reference to it.
        engine.doExecution(source("resource.hashCode(); kept = resource;"));
        collect(engine);
        assertFalse(resource.closed);

        engine.doExecution(source("resource = null; kept = null;"));
        // When the Java collector clears the wrapper is not fixed, so collect is retried up to 20
        // rounds and stops as soon as closed is seen.
        for (int i = 0; i < 20 && !resource.closed; i++) {
            collect(engine);
        }
        assertTrue(resource.closed);
        engine.destroy();
    }

    @Test
    public void bridgeErrorsReachTheScript() throws Throwable {
        // For each script, run must end with exactly the listed exception class. 99999 is used
        // where a method or field id is expected and gives IllegalArgumentException. Setting the
        // final MAX_VALUE gives IllegalAccessException. No valueOf overload takes a boolean, which
        // gives NoSuchMethodException.
        String[] scripts = {
                "$java.callMethod($java.findClass('java.lang.Integer'), 99999, [])",
                "$java.getField($java.findClass('java.lang.Integer'), 99999)",
                "const I = $java.findClass('java.lang.Integer');"
                        + " $java.setField(I, $java.getClassInfo('java.lang.Integer').staticFields"
                        + ".filter(function (f) { return f.name == 'MAX_VALUE'; })[0].id, 5)",
                "$java.findClass('java.lang.Integer').valueOf(true)",
        };
        Class<?>[] errors = {IllegalArgumentException.class, IllegalArgumentException.class,
                IllegalAccessException.class, NoSuchMethodException.class};
        for (int i = 0; i < scripts.length; i++) {
            try {
                run(scripts[i]);
                fail(scripts[i]);
            } catch (Exception e) {
                assertEquals(scripts[i], errors[i], e.getClass());
            }
        }
    }

    /** How many more handles are open once the script ran and its promises settled. */
    private static int opened(PlutoJsEngine engine, String script) throws Throwable {
        // getRefs is the runtime's collection of open handles. settle runs between the two counts,
        // so promise callbacks have finished before the second count.
        int before = engine.plutoJs.host.getRefs().size();
        engine.doExecution(source(script));
        settle(engine);
        return engine.plutoJs.host.getRefs().size() - before;
    }

    private static void collect(PlutoJsEngine engine) throws InterruptedException {
        // System.gc only asks for a collection. The short sleep gives the collector time to clear
        // references before settle pumps the runtime, which is where released values are handled.
        System.gc();
        Thread.sleep(50);
        settle(engine);
    }
}
