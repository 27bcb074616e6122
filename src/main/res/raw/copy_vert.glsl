// Copies a texture region onto a screen region: quadRect and coordRect are (x, y, width, height)
// in 0..1 of the viewport and of the texture; flipV turns the texture upside down.
attribute vec2 position;
attribute vec2 uv;
uniform vec4 quadRect;
uniform vec4 coordRect;
uniform int flipV;
varying vec2 texCoord;

void main()
{
    vec2 coord = flipV != 0 ? vec2(uv.x, 1.0 - uv.y) : uv;
    texCoord = coordRect.xy + coord * coordRect.zw;
    vec2 corner = quadRect.xy + (position * 0.5 + 0.5) * quadRect.zw;
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
}
