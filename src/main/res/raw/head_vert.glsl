// Head mesh: projected by modelViewProjectionMatrix, then cropMatrix. The nose and ear offsets push
// the occluder back in depth, the ear share growing towards the profile frames (headAngle 0..1).
attribute vec3 position;
attribute vec2 uv;
uniform mat4 modelViewProjectionMatrix;
uniform mat4 cropMatrix;
uniform float noseOffset;
uniform float earOffset;
uniform float scaleValue;
uniform float headAngle;
varying vec2 meshCoord;
varying vec2 frameCoord;

void main()
{
    vec4 projected = modelViewProjectionMatrix * vec4(position * scaleValue, 1.0);
    // Video frames are stored upside down relative to GL texture space
    frameCoord = vec2(projected.x / projected.w * 0.5 + 0.5, 0.5 - projected.y / projected.w * 0.5);
    meshCoord = uv;
    gl_Position = cropMatrix * projected;
    gl_Position.z += (noseOffset + earOffset * headAngle) * gl_Position.w;
}
