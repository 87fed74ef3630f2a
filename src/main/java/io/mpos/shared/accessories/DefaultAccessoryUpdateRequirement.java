/*
 * Pairs an update status with the set of components that the status affects, exposing both through
 * AccessoryUpdateRequirement and adding methods to edit the set. The set passed to the constructor
 * or setter is kept by reference, so addRequiredComponent, removeRequiredComponent and the
 * caller's own set all act on the same object, and the getter returns that same live set. Equality
 * and hashing cover both the status and the set.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;

import java.util.EnumSet;

public class DefaultAccessoryUpdateRequirement implements AccessoryUpdateRequirement{
    AccessoryUpdateRequirementStatus mAccessoryUpdateRequirementStatus;
    EnumSet<AccessoryUpdateRequirementComponent> mAccessoryUpdateRequirementComponent;

    public DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus accessoryUpdateRequirementStatus,
                                             EnumSet<AccessoryUpdateRequirementComponent> accessoryUpdateRequirementComponent) {
        mAccessoryUpdateRequirementStatus = accessoryUpdateRequirementStatus;
        mAccessoryUpdateRequirementComponent = accessoryUpdateRequirementComponent;
    }

    public void addRequiredComponent(AccessoryUpdateRequirementComponent component) {
        // EnumSet ignores a component that is already present, so repeated calls leave only one
        // entry.
        mAccessoryUpdateRequirementComponent.add(component);
    }

    /**
     * Returns true only while the component is in the set, so it reflects every add or remove made
     * through this object or through the shared set.
     */
    public boolean affects(AccessoryUpdateRequirementComponent component) {
        return mAccessoryUpdateRequirementComponent.contains(component);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultAccessoryUpdateRequirement)) return false;

        DefaultAccessoryUpdateRequirement that = (DefaultAccessoryUpdateRequirement) o;

        // EnumSet equality compares membership, so two requirements with the same status and the
        // same components are equal, whatever order the components were added in.
        if (mAccessoryUpdateRequirementComponent != null ? !mAccessoryUpdateRequirementComponent.equals(that.mAccessoryUpdateRequirementComponent) : that.mAccessoryUpdateRequirementComponent != null)
            return false;
        return mAccessoryUpdateRequirementStatus == that.mAccessoryUpdateRequirementStatus;

    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        // Returns the stored set itself, so any change the caller makes to it also changes this
        // requirement and its hashCode.
        return mAccessoryUpdateRequirementComponent;
    }

    @Override
    public AccessoryUpdateRequirementStatus getUpdateRequirementStatus() {
        return mAccessoryUpdateRequirementStatus;
    }

    @Override
    public int hashCode() {
        int result = mAccessoryUpdateRequirementStatus != null ? mAccessoryUpdateRequirementStatus.hashCode() : 0;
        result = 31 * result + (mAccessoryUpdateRequirementComponent != null ? mAccessoryUpdateRequirementComponent.hashCode() : 0);
        return result;
    }

    public void removeRequiredComponent(AccessoryUpdateRequirementComponent component) {
        // Removing a component that is not in the set has no effect.
        mAccessoryUpdateRequirementComponent.remove(component);
    }

    public void setAccessoryUpdateRequirementComponent(EnumSet<AccessoryUpdateRequirementComponent> accessoryUpdateRequirementComponent) {
        mAccessoryUpdateRequirementComponent = accessoryUpdateRequirementComponent;
    }

    public void setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus accessoryUpdateRequirementStatus) {
        mAccessoryUpdateRequirementStatus = accessoryUpdateRequirementStatus;
    }

    @Override
    public String toString() {
        return "DefaultAccessoryUpdateRequirement{" +
                "mAccessoryUpdateRequirementStatus=" + mAccessoryUpdateRequirementStatus +
                ", mAccessoryUpdateRequirementComponent=" + mAccessoryUpdateRequirementComponent +
                '}';
    }
}
