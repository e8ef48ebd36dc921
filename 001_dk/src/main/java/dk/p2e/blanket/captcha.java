package dk.p2e.blanket;

import dk.p2e.blanket.form.SessionNames;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.apiclub.captcha.Captcha;
import cn.apiclub.captcha.servlet.CaptchaServletUtil;

/**
 * The captcha image of a web-interface form (FieldSystemCaptchaCheck shows it as captcha.png): each
 * request makes a new captcha with the SimpleCaptcha library and keeps it on the session under
 * SessionNames.SESSION_CAPTCHA, where main hands it to the user's Security to check the answer.
 */
public class captcha extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A 200 by 50 pixel image.
		Captcha captcha = new Captcha.Builder(200, 50).addText().addBackground().addNoise().addBorder().build();
		// Each request replaces the session's captcha, so only the last image shown can be
		// answered.
		request.getSession(true).setAttribute(SessionNames.SESSION_CAPTCHA, captcha);
		CaptchaServletUtil.writeImage(response, captcha.getImage());
	}
}
