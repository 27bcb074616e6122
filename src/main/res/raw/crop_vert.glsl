// Camera crop: scales the quad's uv about the centre by 1/crop, then applies the SurfaceTexture matrix.
attribute vec2 position;
attribute vec2 uv;
uniform mat4 uvMatrix;
uniform vec2 crop;
varying vec2 texCoord;

void main()
{
    vec2 cropped = (uv - 0.5) / crop + 0.5;
    texCoord = (uvMatrix * vec4(cropped, 0.0, 1.0)).xy;
    gl_Position = vec4(position, 0.0, 1.0);
}
