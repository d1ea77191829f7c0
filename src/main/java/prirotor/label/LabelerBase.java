package prirotor.label;

import prirotor.config.Config;

/**
 * A label placer that takes its settings from a "Labeler" configuration element.
 */
public abstract class LabelerBase {
    public abstract void configure(Config config);
}
