#version 330

uniform sampler2D Sprite;

layout(std140) uniform PortalTint {
    vec4 Tint; // rgb and alpha of the portal colour
};

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sprite, texCoord0);
    if (color.a < 0.1) {
        discard;
    }
    fragColor = vec4(mix(color.rgb, Tint.rgb * color.rgb * 1.6, Tint.a), color.a);
}
