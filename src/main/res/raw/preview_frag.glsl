// gray = 1: the frame packs four gray pixels per RGBA texel (480 wide as 120 texels); the 4x1
// repeating unpack texture holds the channel selector for each of the four pixels.
precision mediump float;
uniform sampler2D texture;
uniform sampler2D unpack;
uniform float gray;
varying vec2 texCoord;

void main()
{
    vec4 color = texture2D(texture, texCoord);
    if (gray > 0.5) {
        float value = dot(color, texture2D(unpack, vec2(texCoord.x * 120.0, 0.5)));
        color = vec4(value, value, value, 1.0);
    }
    gl_FragColor = color;
}
