// renderDepth 1 (full mesh) and 2 (nose) write the depth to the channels the colour mask leaves open.
// Otherwise the head shows its video frame; with showMask the blue wire mask is revealed over it,
// animationInfo.x sweeping the reveal down the mesh and animationInfo.y giving its opacity.
precision mediump float;
uniform sampler2D colorMap;
uniform sampler2D shadowMap;
uniform sampler2D blueMap;
uniform sampler2D wireMap;
uniform int showMask;
uniform int renderDepth;
uniform vec2 animationInfo;
varying vec2 meshCoord;
varying vec2 frameCoord;

void main()
{
    if (renderDepth != 0) {
        gl_FragColor = vec4(gl_FragCoord.z);
        return;
    }
    vec4 color = texture2D(colorMap, frameCoord);
    if (showMask != 0) {
        vec4 wire = texture2D(wireMap, meshCoord);
        vec3 mask = texture2D(blueMap, meshCoord).rgb * texture2D(shadowMap, meshCoord).r + wire.rgb * wire.a;
        float reveal = step(meshCoord.y, animationInfo.x) * clamp(animationInfo.y, 0.0, 1.0);
        color.rgb = mix(color.rgb, mask, reveal);
    }
    gl_FragColor = color;
}
