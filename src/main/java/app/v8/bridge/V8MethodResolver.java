/*
 * Picks which Java method or constructor a script call should use, given the converted arguments.
 * MethodCandidate puts a Method or Constructor behind one interface; matchScore rates how one
 * argument fits one parameter type, lower being better and 99 or above meaning no fit;
 * primitiveRank orders the primitive types inside those scores. findBestMatch drops candidates
 * whose arity or any fixed parameter fails, compares the rest pairwise argument by argument, and
 * returns the single winner, throwing NoSuchMethodException when none fits and
 * IllegalArgumentException when several stay tied.
 */
package app.v8.bridge;

import app.common.base.util.AppUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class V8MethodResolver {

    /**
     * Uniform view of a reflective callable so findBestMatch can treat methods and constructors
     * alike; value is the wrapped object and toString prints it, which is what the exception
     * messages show.
     */
    public static abstract class MethodCandidate<T> {
        public final T value;

        public MethodCandidate(T t) {
            this.value = t;
        }

        public abstract Class<?> getOwnerClass();

        public abstract Class<?>[] getParameterTypes();

        public abstract boolean isVarArgs();

        public abstract boolean isStatic();

        @Override
        public String toString() {
            return String.valueOf(this.value);
        }
    }

    public static final class MethodCandidateImpl extends MethodCandidate<Method> {

        @Override
        public Class<?> getOwnerClass() {
            return value.getDeclaringClass();
        }

        @Override
        public Class<?>[] getParameterTypes() {
            return value.getParameterTypes();
        }

        @Override
        public boolean isVarArgs() {
            return value.isVarArgs();
        }

        @Override
        public boolean isStatic() {
            // Static methods matter only when two candidates have identical parameter types, where
            // findBestMatch lets a subclass candidate replace a static one.
            return AppUtils.hasFlag(value.getModifiers(), Modifier.STATIC);
        }

        public MethodCandidateImpl(Method method) {
            super(method);
        }
    }


    public static final class ConstructorCandidate extends MethodCandidate<Constructor<?>> {

        @Override
        public Class<?> getOwnerClass() {
            return value.getDeclaringClass();
        }

        @Override
        public Class<?>[] getParameterTypes() {
            return value.getParameterTypes();
        }

        @Override
        public boolean isVarArgs() {
            return value.isVarArgs();
        }

        @Override
        public boolean isStatic() {
            // Java constructors never carry the STATIC modifier, so this is always false and a
            // tied constructor is never replaced.
            return AppUtils.hasFlag(value.getModifiers(), Modifier.STATIC);
        }

        public ConstructorCandidate(Constructor<?> constructor) {
            super(constructor);
        }
    }

    /**
     * i ends as the chosen index, or -1 when nothing fits, and the check after this block turns -1
     * into NoSuchMethodException.
     */
    public static final <T> MethodCandidate<T> findBestMatch(Object[] args, List<MethodCandidate<T>> methods) throws NoSuchMethodException {
        int i = -1;
        // An empty list leaves i at -1, so the NoSuchMethodException message is the text null.
        if (methods.isEmpty()) {
            i = -1;
        } else {
            // A lone candidate only has to fit: there is nothing to compare it with, so any scores
            // below 99 are accepted.
            if (methods.size() == 1) {
                MethodCandidate<T> candidate1 = methods.get(0);
                Class<?>[] types2 = candidate1.getParameterTypes();
                int paramLen = types2.length;
                // For varargs the last parameter is the array, so only the fixed ones are counted
                // and checked; extra arguments are not scored. Example: m(String, Object...) with
                // args ["a"] has one fixed parameter, 1 <= 1, and "a" scores 1 against String.
                if (candidate1.isVarArgs()) {
                    paramLen--;
                    if (paramLen > args.length) {
                        i = -1;
                    } else {
                        i = 0;
                        for (int p = 0; p < paramLen; p++) {
                            Object arg = args[p];
                            Class<?> type = types2[p];
                            if (matchScore(arg, type) >= 99) {
                                i = -1;
                                break;
                            }
                        }
                    }
                } else if (paramLen != args.length) {
                    i = -1;
                } else {
                    i = 0;
                    for (int p = 0; p < paramLen; p++) {
                        Object arg = args[p];
                        Class<?> type = types2[p];
                        if (matchScore(arg, type) >= 99) {
                            i = -1;
                            break;
                        }
                    }
                }
            } else {
                // bestIdx is the current leader and idxes holds hasSameScore candidates tied with
                // it; the leader plus those slots form the set each new fitting candidate is
                // compared against.
                int bestIdx = -1;
                int hasSameScore = 0;
                int[] idxes = null;
                candidates:
                for (int t = 0, methodsSize = methods.size(); t < methodsSize; t++) {
                    MethodCandidate<T> candidate = methods.get(t);
                    Class<?>[] types = candidate.getParameterTypes();
                    int paramLen = types.length;
                    // Same arity and per-argument fit filter as the single-candidate path.
                    if (candidate.isVarArgs()) {
                        paramLen--;
                        if (paramLen > args.length) {
                            continue;
                        }
                    } else if (paramLen != args.length) {
                        continue;
                    }

                    boolean paramMatches = true;
                    for (int p = 0; p < paramLen; p++) {
                        Object arg = args[p];
                        Class<?> type = types[p];
                        if (matchScore(arg, type) >= 99) {
                            paramMatches = false;
                            break;
                        }
                    }
                    if (!paramMatches) {
                        continue;
                    }
                    // The first candidate that fits becomes the leader without comparison.
                    if (bestIdx < 0) {
                        bestIdx = t;
                    } else {
                        /*
                        * there are multiple functions matching the params
                        * */
                        boolean allBetter = true, allWorse = true;
                        int betterIdx = -1;
                        // betterIdx -1 compares against the leader, then 0 onward against each
                        // tied entry, so a new candidate is measured against the whole leading
                        // set.
                        do {
                            int curIdx;
                            if (betterIdx == -1) {
                                curIdx = bestIdx;
                            } else {
                                curIdx = idxes[betterIdx];
                            }
                            MethodCandidate<T> func = methods.get(curIdx);
                            /*
                            * check single param match score
                            * */
                            boolean cand2VarArgs = candidate.isVarArgs();
                            Class<?>[] types2 = func.getParameterTypes();
                            boolean func2VarArgs = func.isVarArgs();

                            int scoreState = 0;
                            Class<?> type1, type2;
                            // scoreState collects bits over all arguments: 1 when an argument
                            // favours candidate, 2 when it favours func, 3 when both directions
                            // appear or an argument cannot decide.
                            for (int p = 0, lim = args.length; p < lim; p++) {
                                // Past the declared parameters a varargs candidate reuses its last
                                // parameter type, which is the array type itself.
                                if (cand2VarArgs && p >= types.length) {
                                    type1 = types[types.length - 1];
                                } else {
                                    type1 = types[p];
                                }
                                if (func2VarArgs && p >= types2.length) {
                                    type2 = types2[types2.length - 1];
                                } else {
                                    type2 = types2[p];
                                }
                                // Identical parameter types cannot separate the two, so they add
                                // nothing.
                                if (Intrinsics.areEqual(type1, type2)) {
                                    continue;
                                }

                                Object arg = args[p];
                                int cand1Score = matchScore(arg, type1);
                                int cand2Score = matchScore(arg, type2);

                                int curScoreState;
                                // Lower score wins: cand1 below cand2 gives 1, above gives 2.
                                // Example: leader f(int), candidate f(double), argument a Number:
                                // 1 for double against 5 for int (rank 4 plus 1), so state 1 and
                                // f(double) takes the lead.
                                if (cand1Score >= cand2Score) {
                                    if (cand1Score <= cand2Score) {
                                        // Equal scores of 0 mean both types accept the object by
                                        // instance, so the narrower type wins. Example: leader
                                        // f(List), candidate f(Collection), argument an ArrayList:
                                        // both score 0, Collection.isAssignableFrom(List) holds,
                                        // state 2, f(List) stays ahead. Equal non-zero scores give
                                        // 3, e.g. a String against Object and CharSequence both
                                        // score 2.
                                        if (cand1Score == 0) {
                                            if (type1.isAssignableFrom(type2)) {
                                                curScoreState = 2;
                                            } else if (type2.isAssignableFrom(type1)) {
                                                curScoreState = 1;
                                            } else {
                                                curScoreState = 3;
                                            }
                                        } else {
                                            curScoreState = 3;
                                        }
                                    } else {
                                        curScoreState = 2;
                                    }
                                } else {
                                    curScoreState = 1;
                                }
                                scoreState |= curScoreState;
                                // Once both bits are set no later argument can change the outcome.
                                if (scoreState == 3) {
                                    break;
                                }

                            }
                            // Undecided against any member of the leading set: the candidate joins
                            // the ties without further comparisons.
                            if (scoreState == 3) {    /* neither is better */
                                allBetter = false;
                                allWorse = false;
                                break;
                            } else if (scoreState == 1) {        /* candidate > func */
                                allWorse = false;
                            } else if (scoreState == 2) {    /* candidate < func */
                                allBetter = false;
                            } else {
                                if (scoreState != 0) {    /* shouldn't happen */
                                    throw new AssertionError();
                                }
                                /* equal scores: a static func is replaced by a candidate declared in a subclass of its class */
                                if (func.isStatic() && func.getOwnerClass().isAssignableFrom(candidate.getOwnerClass())) {
                                    if (betterIdx == -1) {
                                        bestIdx = t;
                                    } else {
                                        idxes[betterIdx] = t;
                                    }
                                }
                                // Equal parameter types: the candidate is either swapped into
                                // func's slot or dropped, and never added as a new tie.
                                continue candidates;
                            }
                            betterIdx++;
                        } while (betterIdx < hasSameScore);

                        // Better than every member: it becomes the sole leader and earlier ties no
                        // longer count. Worse than every member: nothing is recorded. A mixed
                        // result adds it as a tie.
                        if (allBetter) {
                            bestIdx = t;
                            hasSameScore = 0;
                        } else if (!allWorse) {
                            if (idxes == null) {
                                /* max methods deduplication = methods.size() - 1 */
                                idxes = new int[methods.size() - 1];
                            }
                            idxes[hasSameScore++] = t;
                        }
                    }
                }
                StringBuilder alt;
                // No candidate fitted, so NoSuchMethodException follows.
                if (bestIdx < 0) {
                    i = -1;
                } else if (hasSameScore != 0) {
                    alt = new StringBuilder();
                    for (int j = -1; j < hasSameScore; j++) {
                        int idx;
                        if (j == -1) {
                            idx = bestIdx;
                        } else {
                            idx = idxes[j];
                        }
                        alt.append("\n    ");
                        alt.append(methods.get(idx));
                    }
                    throw new IllegalArgumentException(methods.get(bestIdx).toString());
                } else {
                    // A single leader with no ties is the result.
                    i = bestIdx;
                }
            }
        }
        // The message names the first candidate, if any, not the arguments.
        if (i < 0) {
            throw new NoSuchMethodException(String.valueOf(methods.isEmpty() ? null : methods.get(0)));
        }
        return methods.get(i);
    }

    /**
     * Orders primitives from double (1) down to byte (7); boolean gets 99, and every other class,
     * including void and reference types, gets 8. matchScore adds offsets to these, so double
     * scores lowest and byte highest.
     */
    public static final int primitiveRank(Class<?> aType) {
        if (Intrinsics.areEqual(aType, Double.TYPE)) {
            return 1;
        } else if (Intrinsics.areEqual(aType, Float.TYPE)) {
            return 2;
        } else if (Intrinsics.areEqual(aType, Long.TYPE)) {
            return 3;
        } else if (Intrinsics.areEqual(aType, Integer.TYPE)) {
            return 4;
        } else if (Intrinsics.areEqual(aType, Short.TYPE)) {
            return 5;
        } else if (Intrinsics.areEqual(aType, Character.TYPE)) {
            return 6;
        } else if (Intrinsics.areEqual(aType, Byte.TYPE)) {
            return 7;
        } else {
            return Intrinsics.areEqual(aType, Boolean.TYPE) ? 99 : 8;
        }
    }

    /**
     * Scores how well a converted script value fits paramCls: 0 for a plain Java object that is
     * already an instance, small numbers for natural conversions, larger for looser ones, and 99
     * when no call is possible. Branches go by the value's runtime kind, so the first matching
     * instanceof decides.
     */
    public static final int matchScore(Object v8Val, Class<?> paramCls) {

        int result;
        if (v8Val instanceof V8Value) {
            // Undefined only fits String or Object, both at 1.
            if (((V8Value) v8Val).isUndefined()) {
                if (Intrinsics.areEqual(paramCls, String.class) || Intrinsics.areEqual(paramCls, Object.class)) {
                    result = 1;
                } else {
                    result = 99;
                }
            } else if (v8Val instanceof V8Object) {
                // Enters when paramCls is Object or the V8 object is not already an instance of
                // it; otherwise a directly assignable V8 object scores 1.
                if (Intrinsics.areEqual(paramCls, Object.class) || !paramCls.isInstance(v8Val)) {
                    // Array parameters accept only V8 arrays, at 2.
                    if (paramCls.isArray()) {
                        if (v8Val instanceof V8Array) {
                            result = 2;
                        } else {
                            result = 99;
                        }
                    } else if (Intrinsics.areEqual(paramCls, Object.class)) {
                        result = 3;
                    } else if (paramCls.isInterface()) {
                        // Interface parameters: a function fits best at 1, an object whose
                        // getV8Type is 6 at 2, any other object at 12.
                        if (v8Val instanceof V8Function) {
                            result = 1;
                        } else if (((V8Object) v8Val).getV8Type() != 6) {
                            result = 12;
                        } else {
                            result = 2;
                        }
                    } else if (paramCls.isPrimitive() && !Intrinsics.areEqual(paramCls, Boolean.TYPE)) {
                        result = primitiveRank(paramCls) + 4;
                    } else {
                        result = 99;
                    }
                } else {
                    result = 1;
                }
            } else {
                // Any other non-undefined V8Value, one that is not a V8Object, fits nothing.
                result = 99;
            }
        } else if (v8Val instanceof Boolean) {
            if (Intrinsics.areEqual(paramCls, Boolean.TYPE)) {
                result = 1;
            } else if (Intrinsics.areEqual(paramCls, Boolean.class)) {
                result = 2;
            } else if (Intrinsics.areEqual(paramCls, Object.class)) {
                result = 3;
            } else {
                result = 99;
            }
        } else if (v8Val instanceof Number) {
            // Numbers: double is the best fit at 1, other non-boolean primitives score rank plus 1
            // (int 5, byte 8), any Number subclass 2, and Object 10, worse than every numeric
            // primitive.
            if (paramCls.isPrimitive()) {
                if (Intrinsics.areEqual(paramCls, Double.TYPE)) {
                    result = 1;
                } else if (!Intrinsics.areEqual(paramCls, Boolean.TYPE)) {
                    result = primitiveRank(paramCls) + 1;
                } else {
                    result = 99;
                }
            } else if (Intrinsics.areEqual(paramCls, Object.class)) {
                result = 10;
            } else if (Number.class.isAssignableFrom(paramCls)) {
                result = 2;
            } else {
                result = 99;
            }
        } else if (v8Val instanceof String) {
            if (Intrinsics.areEqual(paramCls, String.class)) {
                result = 1;
            } else if (paramCls.isInstance(v8Val)) {
                result = 2;
            } else {
                result = 99;
            }
        } else if (v8Val instanceof Class) {
            if (Intrinsics.areEqual(paramCls, Class.class)) {
                result = 1;
            } else if (Intrinsics.areEqual(paramCls, Object.class)) {
                result = 3;
            } else {
                result = 99;
            }
        } else if (v8Val == null) {
            if (!paramCls.isPrimitive()) {
                result = 1;
            } else {
                result = 99;
            }
        } else if (paramCls.isInstance(v8Val)) {
            result = 0;
        } else if (!paramCls.isPrimitive() || (Intrinsics.areEqual(paramCls, Boolean.TYPE) || (v8Val instanceof V8Array))) {
            result = 99;
        } else {
            // Any other object against a non-boolean primitive scores rank plus 2, e.g. 6 for int.
            return primitiveRank(paramCls) + 2;
        }
        return result;
    }


}
