// Stand-in for com.mojang.math.Transformation: only what the mod calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// A translation, a left rotation, a scale and a right rotation (copied, so later changes to the arguments do not leak in).
public final class Transformation {
    /**
     * Unlike Mojang's class, this stub keeps only the four parts and no composed matrix, so it has
     * no getMatrix.
     */
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1.0F, 1.0F, 1.0F) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    public static Transformation identity() {
        return new Transformation(null, null, null, null);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Transformation t && translation.equals(t.translation)
                && leftRotation.equals(t.leftRotation) && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation[translation=" + translation + ", left=" + leftRotation + ", scale=" + scale + ", right=" + rightRotation + "]";
    }
}
