package com.dranonia.tongpro.api.request;

import f.b0;
import f.d0;

import g.q.a_2;
import g.q.d_2;
import g.q.e_2;
import g.q.f_2;
import g.q.i;
import g.q.l;
import g.q.o;
import g.q.r;
import g.q.s;
import g.q.t;

import java.util.Map;

public interface ApiService {

	/**
	 * Posts multipart parts under the "liteApp/" prefix; the path placeholder is URL-encoded here.
	 */
	@o("liteApp/{path}")
	@l
	g.b_2<d0> postMultipart(@s(value = "path") String path, @r Map<String, b0> formParams);

	@o("{path}")
	@e_2
	g.b_2<c.c.b.o> postForm(@s(value = "path") String path, @d_2 Map<String, String> formParams);

	/**
	 * encoded = true inserts the path as given, so callers must supply it already encoded.
	 */
	@o("{path}")
	g.b_2<c.c.b.o> postBody(@s(encoded = true, value = "path") String path, @a_2 b0 fromRequestBody);

	@o("{path}")
	g.b_2<c.c.b.o> postWithTokens(@s(encoded = true, value = "path") String path, @i("accessToken") String accessToken,
			@i("refreshToken") String refreshToken, @a_2 b0 formRequestBody);

	/**
	 * Each file name is sent as a repeated "dfilename" query parameter.
	 */
	@f_2("proc/t3file_batch_delete.asp")
	g.b_2<c.c.b.o> batchDeleteFiles(@t("dfilename") String... fileNameList);

}
