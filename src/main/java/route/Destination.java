package route;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Where the car of an order is heading, with the steps of its way there since the last state,
 * for the map to move the car along.
 */
public class Destination {
    @SerializedName("steps")
    private List<AnimationStep> animationSteps;

    public List<AnimationStep> getAnimationSteps() {
        return animationSteps;
    }
}
