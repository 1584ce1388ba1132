// Stand-in for the native rendering service library: frame encoding, handed on to Debian's libjpeg
// and libpng.
#include "remoteviz.h"

#include <algorithm>
#include <csetjmp>
#include <cstdio>
#include <cstdlib>

#include <jpeglib.h>
#include <png.h>

vector<unsigned char> encodeJpeg(const Image& img, int quality) {
    if (img.width <= 0 || img.height <= 0) return {};
    jpeg_compress_struct c;
    jpeg_error_mgr err;
    c.err = jpeg_std_error(&err);
    jpeg_create_compress(&c);
    unsigned char* buffer = nullptr;
    unsigned long size = 0;
    jpeg_mem_dest(&c, &buffer, &size);
    c.image_width = img.width;
    c.image_height = img.height;
    c.input_components = 3;
    c.in_color_space = JCS_RGB;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, std::clamp(quality, 1, 100), TRUE);
    jpeg_start_compress(&c, TRUE);
    while (c.next_scanline < c.image_height) {
        JSAMPROW row = (JSAMPROW)&img.rgb[(size_t)c.next_scanline * img.width * 3];
        jpeg_write_scanlines(&c, &row, 1);
    }
    jpeg_finish_compress(&c);
    vector<unsigned char> out(buffer, buffer + size);
    free(buffer);
    jpeg_destroy_compress(&c);
    return out;
}

static void appendPng(png_structp png, png_bytep data, png_size_t length) {
    auto* out = (vector<unsigned char>*)png_get_io_ptr(png);
    out->insert(out->end(), data, data + length);
}

vector<unsigned char> encodePng(const Image& img) {
    vector<unsigned char> out;
    if (img.width <= 0 || img.height <= 0) return out;
    png_structp png = png_create_write_struct(PNG_LIBPNG_VER_STRING, nullptr, nullptr, nullptr);
    png_infop info = png_create_info_struct(png);
    if (setjmp(png_jmpbuf(png))) {
        png_destroy_write_struct(&png, &info);
        return {};
    }
    png_set_write_fn(png, &out, appendPng, nullptr);
    png_set_IHDR(png, info, img.width, img.height, 8, PNG_COLOR_TYPE_RGB, PNG_INTERLACE_NONE,
                 PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
    png_write_info(png, info);
    for (int y = 0; y < img.height; y++) png_write_row(png, (png_const_bytep)&img.rgb[(size_t)y * img.width * 3]);
    png_write_end(png, nullptr);
    png_destroy_write_struct(&png, &info);
    return out;
}
