// Stand-in for Minecraft's ProfilerFiller; the stand-in does not profile.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };
}
