/*
 * Tests PathMatcher, which stores values under patterns of PathElements and looks them up with a
 * path of PathMatchElements, each a word with a context. ReversedPathMatcher matches from the last
 * element backwards. "**" spans any number of words, including none, and "*" spans exactly one. A
 * condition on an element tests only the context of the word at its own position. The path helper
 * gives each word the context {word + "-param"}.
 */
package de.braretix.permission.path;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PathMatcherTest {

    private static List<PathMatchElement<Set<String>>> path(final String... words) {
        return java.util.Arrays.stream(words).map(word -> new PathMatchElement<>(word, Set.of(word + "-param"))).toList();
    }

    private static List<PathElement<Set<String>>> pattern(final String... words) {
        return java.util.Arrays.stream(words).map(PathElement::<Set<String>>create).toList();
    }

    @Test
    void reversedMatcherMatchesFromTheEndWithAnyAnyAndAny() {
        final PathMatcher<String, Set<String>> matcher = new PathMatcher.ReversedPathMatcher<>();
        matcher.add(pattern("**", "TASK", "READ"), "any task");
        matcher.add(pattern("PROJECT", "*", "READ"), "child of a project");

        // "**" matches zero words here and two words in the next check.
        assertThat(matcher.get(path("TASK", "READ"))).contains("any task");
        assertThat(matcher.get(path("ORG", "PROJECT", "TASK", "READ"))).contains("any task");
        assertThat(matcher.get(path("TASK", "EDIT"))).isEmpty();
        // getAllMatches returns both values with "any task" first, while get on the same path
        // returns "child of a project", so get does not simply take the first of getAllMatches.
        assertThat(matcher.getAllMatches(path("PROJECT", "TASK", "READ")))
                .containsExactly("any task", "child of a project");
        assertThat(matcher.get(path("PROJECT", "TASK", "READ"))).contains("child of a project");
        // The pattern without "**" must cover every word, so ORG in front rules out the project
        // pattern.
        assertThat(matcher.get(path("ORG", "PROJECT", "TASK", "READ"))).isEqualTo(Optional.of("any task"));
    }

    @Test
    void conditionsTestTheContextOfTheirOwnWord() {
        final PathMatcher<String, Set<String>> matcher = new PathMatcher<>();
        matcher.add(List.of(PathElement.create("TASK", (Set<String> params) -> params.contains("TASK-param")),
                PathElement.create("READ", (Set<String> params) -> params.contains("signed"))), "signed");
        matcher.add(List.of(PathElement.create("TASK", (Set<String> params) -> params.contains("TASK-param")),
                PathElement.create("EDIT")), "task");

        // The helper gives READ the context {READ-param}, which lacks "signed", and the second
        // pattern needs EDIT, so nothing matches.
        assertThat(matcher.get(path("TASK", "READ"))).isEmpty();
        assertThat(matcher.get(List.of(new PathMatchElement<>("TASK", Set.of("TASK-param")),
                new PathMatchElement<>("READ", Set.of("signed"))))).contains("signed");
        // EDIT has no condition, so the context of TASK alone decides.
        assertThat(matcher.get(path("TASK", "EDIT"))).contains("task");
    }
}
