// Stand-in for Minecraft's ProblemReporter: collects save/load problems with the path where they happened.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface ProblemReporter {
    /** Drops every problem. */
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    /** One problem, described for people. */
    interface Problem {
        String description();
    }

    /** One step of the path to a problem, e.g. ".Name" or ".List[2]". */
    interface PathElement {
        String get();
    }

    record FieldPathElement(String name) implements PathElement {
        @Override
        public String get() {
            return "." + name;
        }
    }

    record IndexedFieldPathElement(String name, int index) implements PathElement {
        @Override
        public String get() {
            return "." + name + "[" + index + "]";
        }
    }

    /** Keeps every reported problem; children share the list and prefix their path. */
    class Collector implements ProblemReporter {
        private final List<String> problems;
        private final String path;

        public Collector() {
            this(new ArrayList<>(), "");
        }

        private Collector(List<String> problems, String path) {
            this.problems = problems;
            this.path = path;
        }

        @Override
        public ProblemReporter forChild(PathElement child) {
            return new Collector(problems, path + child.get());
        }

        @Override
        public void report(Problem problem) {
            synchronized (problems) {
                problems.add((path.isEmpty() ? "<root>" : path) + ": " + problem.description());
            }
        }

        public boolean isEmpty() {
            synchronized (problems) {
                return problems.isEmpty();
            }
        }

        /** Every problem, one per line ("" when there are none). */
        public String getReport() {
            synchronized (problems) {
                return String.join("\n", problems);
            }
        }
    }
}
