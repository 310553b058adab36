// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderPipeline, written from this mod's calls.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
