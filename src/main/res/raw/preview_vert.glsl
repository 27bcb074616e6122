// Live preview quad: scale flips the picture, transpose swaps the texture axes.
attribute vec2 position;
attribute vec2 uv;
uniform vec2 scale;
uniform int transpose;
varying vec2 texCoord;

void main()
{
    texCoord = transpose != 0 ? uv.yx : uv;
    gl_Position = vec4(position * scale, 0.0, 1.0);
}
