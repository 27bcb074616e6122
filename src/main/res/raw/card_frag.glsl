// Card textures are premultiplied; the renderer blends with ONE, ONE_MINUS_SRC_ALPHA.
precision mediump float;
uniform sampler2D colorMap;
varying vec2 texCoord;

void main()
{
    gl_FragColor = texture2D(colorMap, texCoord);
}
