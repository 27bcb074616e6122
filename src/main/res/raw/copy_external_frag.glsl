#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES externalTex;
varying vec2 texCoord;

void main()
{
    gl_FragColor = texture2D(externalTex, texCoord);
}
