#version 330

uniform sampler2D InSampler;

layout(std140) uniform GlitchInfo {
    vec4 Glitch; // intensity, elapsed seconds, seed, unused
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float intensity = Glitch.x;
    float band = floor(texCoord.y * 40.0 + Glitch.z * 7.0);
    float shift = (fract(sin(band * 12.9898 + Glitch.y * 3.0) * 43758.5453) - 0.5) * 0.04 * intensity;
    vec4 color = texture(InSampler, vec2(texCoord.x + shift, texCoord.y));
    fragColor = vec4(color.rgb, 1.0);
}
