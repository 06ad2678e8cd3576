/*
 * Checks V8MethodResolver's overload choice directly, with no engine or Android runtime. pick
 * gathers the public methods of Overloads that share one name, asks findBestMatch for the winner
 * for the given arguments, and prints the winner's parameter types. matchScore is checked on its
 * own; in the asserted values, the closer fit gets the lower score. No fitting overload gives
 * NoSuchMethodException, and a tie for best gives IllegalArgumentException.
 */
package app.v8.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.RandomAccess;

import org.junit.Test;
import org.lormerex.autojspro.v8.j2v8.V8;

/** The overload rules that method and constructor calls from scripts rest on. */
public class V8MethodResolverTest {
    public static class Overloads {
        public static void text(String s) {}
        public static void text(int i) {}
        public static void number(int i) {}
        public static void number(double d) {}
        public static void list(List<?> l) {}
        public static void list(ArrayList<?> l) {}
        public static void ambiguous(List<?> l) {}
        public static void ambiguous(RandomAccess r) {}
        public static void varargs(String s, Object... rest) {}
    }

    private static String pick(String name, Object... args) throws NoSuchMethodException {
        List<V8MethodResolver.MethodCandidate<Method>> candidates = new ArrayList<>();
        // getMethods also lists the public methods inherited from Object; the name filter drops
        // them, since none shares a name with these overloads.
        for (Method method : Overloads.class.getMethods()) {
            if (method.getName().equals(name)) {
                candidates.add(new V8MethodResolver.MethodCandidateImpl(method));
            }
        }
        return Arrays.toString(V8MethodResolver.findBestMatch(args, candidates).value.getParameterTypes());
    }

    @Test
    public void overloadIsChosenByScore() throws Exception {
        assertEquals("[class java.lang.String]", pick("text", "s"));
        assertEquals("[int]", pick("text", 1));
        // An Integer argument picks number(double) over number(int), while text(1) picks int when
        // the other choice is String.
        assertEquals("[double]", pick("number", 5));
        assertEquals("[class java.util.ArrayList]", pick("list", new ArrayList<>()));
        // A LinkedList is a List but not an ArrayList, so list(List) is the only overload that
        // fits.
        assertEquals("[interface java.util.List]", pick("list", new LinkedList<>()));
    }

    @Test
    public void undefinedClassAndNullArgumentsMatch() throws Exception {
        assertEquals(1, V8MethodResolver.matchScore(V8.getUndefined(), String.class));
        // undefined fits a reference parameter with score 1, but a primitive int only with score
        // 99.
        assertEquals(99, V8MethodResolver.matchScore(V8.getUndefined(), int.class));
        assertEquals(1, V8MethodResolver.matchScore(String.class, Class.class));
        assertEquals(3, V8MethodResolver.matchScore(String.class, Object.class));
        // null can go to the String overload but not to the int one, so text(String) wins.
        assertEquals("[class java.lang.String]", pick("text", (Object) null));
    }

    @Test
    public void noFitOrNoWinnerIsAnError() {
        // true fits neither text overload. An ArrayList is both a List and a RandomAccess, so the
        // two ambiguous overloads tie. varargs with no arguments lacks its fixed String.
        Object[][] calls = {{"text", true}, {"ambiguous", new ArrayList<>()}, {"varargs"}};
        Class<?>[] errors = {NoSuchMethodException.class, IllegalArgumentException.class, NoSuchMethodException.class};
        for (int i = 0; i < calls.length; i++) {
            try {
                pick((String) calls[i][0], Arrays.copyOfRange(calls[i], 1, calls[i].length));
                fail(Arrays.toString(calls[i]));
            } catch (Exception e) {
                assertEquals(errors[i], e.getClass());
            }
        }
    }

    @Test
    public void varargsTakeTheirFixedParametersAndAnArray() throws Exception {
        // A trailing Object[] is taken as the varargs array. With only "a", the call still
        // matches, taking the String parameter first.
        assertTrue(pick("varargs", "a", new Object[]{1}).startsWith("[class java.lang.String, class [Ljava.lang.Object;"));
        assertTrue(pick("varargs", "a").startsWith("[class java.lang.String"));
    }
}
