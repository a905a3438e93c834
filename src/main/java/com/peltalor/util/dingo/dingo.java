package com.peltalor.util.dingo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks how a getter of a logged object is shown in the dingo log player: hidden, read-only, or
 * edited through a dedicated component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface dingo {

    /**
     * True to leave the property out of the player's display.
     */
    boolean suppress() default false;

    /**
     * True to show the property without letting it be edited.
     */
    boolean viewOnly() default false;

    /**
     * The component that shows and edits the property; the default, the interface itself, means
     * the player's standard display is used.
     */
    Class<? extends DingoPropertyComponent> displayClass() default DingoPropertyComponent.class;
}
