package com.pribeza.ballisticsarc.vortex;

// Small container to hold a device and a chunk of a message from it

public class VortexMessageChunk {
    public VortexDevice device;
    public byte[] message;

    public VortexMessageChunk(VortexDevice dev, byte[] msg) {
        device = dev;
        message = msg;
    }
}
