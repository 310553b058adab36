// Stand-in for the game's net.minecraft.client.CameraType, written from this mod's calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
