/*
 * Shows a fixed terms-of-use text on a single screen and closes when the user taps a close button.
 * onCreate inflates the layout, lets ButterKnife fill the two view fields and attach the click
 * handler, and then writes the whole agreement into the text view in one call. The close handler
 * goes through onBackPressed, so leaving this screen follows the normal back path. The four hooks
 * inherited from BaseActivity are overridden with empty bodies, so this screen does nothing when
 * BaseActivity calls them. The order inside onCreate matters: layout first, then binding, then any
 * use of the bound fields.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;

/**
 * Extends BaseActivity rather than a platform activity directly, so it must supply the four
 * package-private hooks that BaseActivity declares. Each is implemented with an empty body here.
 * The screen keeps no state beyond its two bound views, so nothing has to be saved or restored
 * when it is recreated.
 */
public class TermsOfServiceActivity extends BaseActivity {

    /**
     * Filled by ButterKnife.bind from the view with id tv_terms_service in the inflated layout,
     * and null until that call runs. ButterKnife needs the field to be neither private nor static,
     * because the generated binder assigns it directly. It is written once per onCreate and not
     * read anywhere else in this class.
     */
    @BindView(R.id.tv_terms_service)
    AppCompatTextView tvTermsView;

    @BindView(R.id.button_close)
    AppCompatButton buttonClose;

    /**
     * Builds the screen each time the activity is created, including after a configuration change
     * recreates it. The text is set again every time, which is why savedInstanceState is only
     * passed up and never read here.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The superclass call has to come first. Android throws SuperNotCalledException if an
        // activity skips it, and any setup BaseActivity does in its own onCreate then runs before
        // this screen touches its views.
        super.onCreate(savedInstanceState);
        // Inflates the layout that must contain both tv_terms_service and button_close. @BindView
        // and @OnClick bindings are required by default in ButterKnife, so if either id is
        // missing, the bind on the next line throws an IllegalStateException instead of leaving a
        // field null.
        setContentView(R.layout.activity_terms_of_service);
        // Must run after setContentView, because ButterKnife looks the views up in the activity's
        // current content. Called earlier, it would find nothing and fail on the required
        // bindings. This single call also attaches the click listener for onViewClicked, so the
        // close button does nothing until it has run.
        ButterKnife.bind(this);
        // The whole agreement is one string built from adjacent literals joined with plus. Because
        // every piece is a literal, Java folds them into a single constant, so the joining costs
        // nothing at run time. Paragraphs are split by a line holding a single space followed by a
        // newline, or by a bare newline, which shows as a blank line in the text view. Headings
        // are plain uppercase lines with no styling. The text lives in code rather than in a
        // string resource, so any wording change means editing this literal, and the same text
        // shows whatever the device locale. It is set as plain text, so whether the addresses in
        // it become tappable depends only on how the layout sets up the text view.
        tvTermsView.setText("ACCEPTANCE OF THE TERMS OF USE\n" +
                " \n" +
                "Welcome! We are Velnovex Solutions, Inc., inc. (\"velnovex\", \"we\" or \"us\"). These terms and conditions are called our \"Terms of Use\", and they include any additional documents or web pages that they reference. The Terms of Use are our agreement with any person who is accessing and using our website (that’s “You”) at or under http://brightbulb.example (the \"Site\"). The Site includes any content, functionality and services offered on or through it.\n" +
                " \n" +
                "Please read the Terms of Use carefully before you start to use the Site. By using the Site, you accept and agree to be bound and abide by these Terms of Use and our Privacy Policy, found at brightbulb.example/Privacy, incorporated herein by reference. If you do not want to agree to these Terms of Use or the Privacy Policy, then do not access or use the Site.\n" +
                " \n" +
                "The Site is offered to users who are 18 years of age or older. By using this Site, you represent and warrant that you are of legal age to form a binding contract with velnovex. If you do not meet all of these requirements, then do not access or use the Site.\n" +
                " \n" +
                "WARRANTY TERMS FOR VELNOVEX PRODUCTS\n" +
                "\n" +
                "Regarding velnovex Products purchased by you, including Products that reference velnovex warranty terms on their packaging, please see our “Terms of Sale” which can be found at brightbulb.example/Terms-of-Sale, which for purposes of any sales made through the Site are hereby incorporated into these Terms of Use.\n" +
                " \n" +
                "CHANGES TO THE TERMS OF USE\n" +
                "\n" +
                "We may change and update these Terms of Use from time to time. All changes are effective immediately when we post them, and apply to all access to and use of the Site thereafter. Your use of the Site after revised Terms of Use are posted means that you accept and agree to the changes. For that reason, you should check this page each time you access this Site to be sure you are aware of any changes.\n" +
                " \n" +
                "ACCESSING THE SITE AND ACCOUNT SECURITY\n" +
                "\n" +
                "We reserve the complete right to withdraw or change this Site and any service or material provided on it, without notice. We will not be liable if all or any part of the Site is unavailable at any time. We may restrict access to some parts of the Site or the entire Site at any time and for any user.\n" +
                " \n" +
                "You are responsible for making all arrangements necessary for you to access the Site, and for ensuring that all persons who access the Site through your internet connection are aware of and comply with these Terms of Use.\n" +
                " \n" +
                "To access the Site or some of its resources, you may be asked to provide registration details or other information. It is a condition of your use of the Site that all the information you provide on the Site is correct, current and complete. You agree that all information you provide to register with this Site or otherwise, including but not limited to through the use of any interactive features on the Site, is governed by our Privacy Policy at brightbulb.example/privacy, and you consent to all actions we take with respect to your information consistent with our Privacy Policy.\n" +
                " \n" +
                "If you receive or use a user name, password or other information as part of our security procedures, you must treat it as confidential, and you must not disclose it to any other person or entity. You agree that your account is personal to you, and agree not to provide any other person with access to any part of the Site using your user name, password or other security information. You agree to notify us immediately of any unauthorized access to or use of your user name or password, or any other breach of security regarding the Site. You also agree to exit from your registered account at the end of each session, and to use particular caution when accessing your account from a public or shared computer so that others are not able to view or record your password or other personal information.\n" +
                " \n" +
                "We have the right to disable any user name, password or other identifier, whether chosen by you or provided by us, at any time we believe you have violated any provision of these Terms of Use.\n" +
                " \n" +
                "INTELLECTUAL PROPERTY RIGHTS\n" +
                "\n" +
                "The Site and its entire contents, features and functionality (including but not limited to all information, software, text, displays, images, video and audio, and the design, selection and arrangement thereof), are owned by velnovex, its licensors or other providers of such material and are protected by United States and international copyright, trademark, patent, trade secret and other intellectual property or proprietary rights laws.\n" +
                " \n" +
                "These Terms of Use permit you to use the Site for your personal, non-commercial use only. You must not reproduce, distribute, modify, create derivative works of, publicly display, publicly perform, republish, download, store or transmit any of the material on our Site, except as follows:\n" +
                " \n" +
                "Your computer may temporarily store copies of such materials in RAM incidental to your accessing and viewing those materials.\n" +
                "You may store files that are automatically cached by your Web browser for display enhancement purposes.\n" +
                "You may print or download one copy of a reasonable number of pages of the Site for your own personal, non-commercial use and not for further reproduction, publication or distribution.\n" +
                "If we provide desktop, mobile or other applications for download, you may download a single copy to your computer or mobile device solely for your own personal, non-commercial use, provided you agree to be bound by our end user license agreement for such applications.\n" +
                "If we provide social media features with certain content, you may take such actions as are enabled by such features.\n" +
                "\n" +
                "You must not:\n" +
                " \n" +
                "Modify copies of any materials from this site.\n" +
                "Use any illustrations, photographs, video or audio sequences or any graphics separately from the accompanying text.\n" +
                "Delete or alter any copyright, trademark or other proprietary rights notices from copies of materials from this site.\n" +
                "\n" +
                "You must not access or use for any commercial purposes any part of the Site or any services or materials available through the Site.\n" +
                " \n" +
                "If you wish to make any use of material on the Site other than that set out in this section, please address your request to: support@brightbulb.example.\n" +
                " \n" +
                "If you print, copy, modify, download or otherwise use or provide any other person with access to any part of the Site in breach of the Terms of Use, your right to use the Site will cease immediately and you must, at our option, return or destroy any copies of the materials you have made. No right, title or interest in or to the Site or any content on the Site is transferred to you, and all rights not expressly granted are reserved by velnovex. Any use of the Site not expressly permitted by these Terms of Use is a breach of these Terms of Use and may violate copyright, trademark and other laws.\n" +
                " \n" +
                "TRADEMARKS\n" +
                "\n" +
                "The velnovex® name, the terms LIVE YOUR LIGHT, HYPERLUX, and TRANSFORM YOUR SPACE INTO A PLACE, the velnovex logo and all related names, logos, product and service names, designs and slogans are trademarks of velnovex or its affiliates or licensors. You must not use such marks without the prior written permission of velnovex. All other names, logos, product and service names, designs and slogans on this Site are the trademarks of their respective owners.\n" +
                " \n" +
                "Prohibited Uses\n" +
                "\n" +
                "You may use the Site only for lawful purposes and in accordance with these Terms of Use. You agree not to use the Site:\n" +
                "\n" +
                "In any way that violates any applicable federal, state, local or international law or regulation (including, without limitation, any laws regarding the export of data or software to and from the US or other countries).\n" +
                "For the purpose of exploiting, harming or attempting to exploit or harm minors in any way by exposing them to inappropriate content, asking for personally identifiable information or otherwise.\n" +
                "To send, knowingly receive, upload, download, use or re-use any material which does not comply with the Content Standards set out below in these Terms of Use.\n" +
                "To transmit, or procure the sending of, any advertising or promotional material without our prior written consent, including any \"junk mail\", \"chain letter\" or \"spam\" or any other similar solicitation.\n" +
                "To impersonate or attempt to impersonate velnovex, a Company employee, another user or any other person or entity (including, without limitation, by using e-mail addresses or screen names associated with any of the foregoing).\n" +
                "To engage in any other conduct that restricts or inhibits anyone's use or enjoyment of the Site, or which, as determined by us, may harm velnovex or users of the Site or expose them to liability.\n" +
                "\n" +
                "ADDITIONALLY, YOU AGREE NOT TO:\n" +
                "\n" +
                "Use the Site in any manner that could disable, overburden, damage, or impair the site or interfere with any other party's use of the Site, including their ability to engage in real time activities through the Site.\n" +
                "Use any robot, spider or other automatic device, process or means to access the Site for any purpose, including monitoring or copying any of the material on the Site.\n" +
                "Use any manual process to monitor or copy any of the material on the Site or for any other unauthorized purpose without our prior written consent.\n" +
                "Use any device, software or routine that interferes with the proper working of the Site.\n" +
                "Introduce any viruses, trojan horses, worms, logic bombs or other material which is malicious or technologically harmful.\n" +
                "Attempt to gain unauthorized access to, interfere with, damage or disrupt any parts of the Site, the server on which the Site is stored, or any server, computer or database connected to the Site.\n" +
                "Attack the Site via a denial-of-service attack or a distributed denial-of-service attack.\n" +
                "Otherwise attempt to interfere with the proper working of the Site.\n" +
                "\n" +
                "USER CONTRIBUTIONS\n" +
                "\n" +
                "The Site may contain message boards, chat rooms, personal web pages or profiles, forums, bulletin boards, customer support features,  and other interactive features (collectively, \"Interactive Services\") that allow users to post, submit, publish, display or transmit to other users or other persons (hereinafter, \"post\") content or materials (collectively, \"User Contributions\") on or through the Site.\n" +
                " \n" +
                "All User Contributions must comply with the Content Standards set out below in these Terms of Use.\n" +
                " \n" +
                "Any User Contribution you post to the site will be considered non-confidential and non-proprietary. By providing any User Contribution on the Site, you grant us and our affiliates and service providers, and each of their and our respective licensees, successors and assigns the right to use, reproduce, modify, perform, display, distribute and otherwise disclose to third parties any such material for any purpose/according to your account settings.\n" +
                " \n" +
                "You represent and warrant that:\n" +
                "\n" +
                "You own or control all rights in and to the User Contributions and have the right to grant the license granted above to us and our affiliates and service providers, and each of their and our respective licensees, successors and assigns.\n" +
                "All of your User Contributions do and will comply with these Terms of Use.\n" +
                "\n" +
                "You understand and acknowledge that you are responsible for any User Contributions you submit or contribute, and you, not velnovex, have fully responsibility for such content, including its legality, reliability, accuracy and appropriateness.\n" +
                " \n" +
                " We are not responsible, or liable to any third party, for the content or accuracy of any User Contributions posted by you or any other user of the Site.\n" +
                " \n" +
                "MONITORING AND ENFORCEMENT; TERMINATION\n" +
                "\n" +
                "We have the right to:\n" +
                " \n" +
                "Remove or refuse to post any User Contributions for any or no reason in our sole discretion.\n" +
                "Take any action with respect to any User Contribution that we deem necessary or appropriate in our sole discretion, including if we believe that such User Contribution violates the Terms of Use, including the Content Standards below, infringes any intellectual property right or other right of any person or entity, threatens the personal safety of users of the Site or the public or could create liability for velnovex.\n" +
                "Disclose your identity or other information about you to any third party who claims that material posted by you violates their rights, including their intellectual property rights or their right to privacy.\n" +
                "Take appropriate legal action, including without limitation, referral to law enforcement, for any illegal or unauthorized use of the Site.\n" +
                "Terminate or suspend your access to all or part of the Site for any or no reason, including without limitation, any violation of these Terms of Use.\n" +
                "\n" +
                "Without limiting the foregoing, we have the right to fully cooperate with any law enforcement authorities or court order requesting or directing us to disclose the identity or other information of anyone posting any materials on or through the Site. YOU WAIVE AND HOLD HARMLESS VELNOVEX AND ITS AFFILIATES, LICENSEES AND SERVICE PROVIDERS FROM ANY CLAIMS RESULTING FROM ANY ACTION TAKEN BY ANY OF THE FOREGOING PARTIES DURING OR AS A RESULT OF ITS INVESTIGATIONS AND FROM ANY ACTIONS TAKEN AS A CONSEQUENCE OF INVESTIGATIONS BY EITHER SUCH PARTIES OR LAW ENFORCEMENT AUTHORITIES.\n" +
                " \n" +
                "However, we do not undertake to review material before it is posted on the Site, and cannot ensure prompt removal of objectionable material after it has been posted. Accordingly, we assume no liability for any action or inaction regarding transmissions, communications or content provided by any user or third party. We have no liability or responsibility to anyone for performance or nonperformance of the activities described in this section.\n" +
                " \n" +
                "CONTENT STANDARDS\n" +
                "\n" +
                "These content standards apply to any and all User Contributions and use of Interactive Services. User Contributions must in their entirety comply with all applicable federal, state, local and international laws and regulations. Without limiting the foregoing, User Contributions must not:\n" +
                " \n" +
                "Contain any material which is defamatory, obscene, indecent, abusive, offensive, harassing, violent, hateful, inflammatory or otherwise objectionable. Keep it classy folks.\n" +
                "Promote sexually explicit or pornographic material, violence, or discrimination based on race, sex, religion, nationality, disability, sexual orientation or age. This is not the place for that.\n" +
                "Infringe any patent, trademark, trade secret, copyright or other intellectual property or other rights of any other person.\n" +
                "Violate the legal rights (including the rights of publicity and privacy) of others or contain any material that could give rise to any civil or criminal liability under applicable laws or regulations or that otherwise may be in conflict with these Terms of Use and our Privacy Policy at brightbulb.example/Privacy.\n" +
                "Be likely to deceive any person.\n" +
                "Promote any illegal activity, or advocate, promote or assist any unlawful act.\n" +
                "Cause annoyance, inconvenience or needless anxiety or be likely to upset, embarrass, alarm or annoy any other person. No bullies allowed.\n" +
                "Impersonate any person, or misrepresent your identity or affiliation with any person or organization.\n" +
                "Involve commercial activities or sales, such as contests, sweepstakes and other sales promotions, barter or advertising.\n" +
                "Give the impression that they emanate from or are endorsed by us or any other person or entity, if this is not the case.\n" +
                "\n" +
                "COPYRIGHT INFRINGEMENT\n" +
                "\n" +
                "If you believe that any User Contributions violate your copyright, please send us your written notice of copyright infringement to support@brightbulb.example. It is the policy of velnovex to terminate the user accounts of repeat infringers.\n" +
                " \n" +
                "RELIANCE ON INFORMATION POSTED\n" +
                "\n" +
                "The information presented on or through the Site is made available solely for general information purposes. We do not warrant the accuracy, completeness or usefulness of this information. Your reliance on such information is strictly at your own risk. We disclaim all liability and responsibility arising from your reliance on such materials by you or any other visitor to the Site, or by anyone who may be informed of any of its contents.\n" +
                " \n" +
                "This Site may include content provided by third parties, including materials provided by other users, commenters, bloggers and third-party licensors, syndicators, aggregators and/or reporting services. All statements and/or opinions in these materials, all articles, and responses to questions and other content, other than the content provided by velnovex, are solely the opinions and the responsibility of the person providing those materials. They do not necessarily reflect the opinion of velnovex. We are not responsible or liable for materials provided by third parties.\n" +
                " \n" +
                "CHANGES TO THE SITE\n" +
                "\n" +
                "We may update the Site’s content from time to time, but its content is not necessarily complete or up-to-date. Any material on the Site may be out of date at any time, and we are under no obligation to update it.\n" +
                " \n" +
                "INFORMATION ABOUT YOU AND YOUR VISITS TO THE SITE\n" +
                "\n" +
                "All information we collect on this Site is subject to our Privacy Policy at brightbulb.example/Privacy. By using the Site, you consent to all actions taken by us with respect to your information in compliance with the Privacy Policy.\n" +
                " \n" +
                "ONLINE PURCHASES AND OTHER TERMS AND CONDITIONS\n" +
                "\n" +
                "All purchases through our site or other transactions for the sale of goods, services or information formed through the Site or as a result of visits made by you are governed by our Terms of Sale at brightbulb.example/Terms-of-Sale which are hereby incorporated into these Terms of Use.\n" +
                " \n" +
                "Additional terms and conditions may apply to specific portions, services or features of the Site. All such additional terms and conditions are hereby incorporated by this reference into the Terms of Use.\n" +
                " \n" +
                "LINKING TO THE SITE AND SOCIAL MEDIA FEATURES\n" +
                "\n" +
                "You may link to our homepage, provided you do so in a way that is fair and legal and does not damage our reputation or take advantage of it, but you must not establish a link in such a way as to suggest any form of association, approval or endorsement on our part without our express written consent.\n" +
                " \n" +
                "This Site may provide certain social media features that enable you to:\n" +
                " \n" +
                "Link from your own or certain third-party Sites to certain content on this Site.\n" +
                "Send e-mails or other communications with certain content, or links to certain content, on this Site.\n" +
                "Cause limited portions of content on this Site to be displayed or appear to be displayed on your own or certain third-party Sites.\n" +
                "\n" +
                "You may use these features solely as they are provided by us, and solely with respect to the content they are displayed with and otherwise in accordance with any additional terms and conditions we provide with respect to such features. Subject to the foregoing, you must not:\n" +
                " \n" +
                "Establish a link from any Site that is not owned by you.\n" +
                "Cause the Site or portions of it to be displayed, or appear to be displayed by, for example, framing, deep linking or in-line linking, on any other site.\n" +
                "Link to any part of the Site other than the homepage.\n" +
                "Otherwise take any action with respect to the materials on this Site that is inconsistent with any other provision of these Terms of Use.\n" +
                "\n" +
                "The Site from which you are linking, or on which you make certain content accessible, must comply in all respects with the Content Standards set out in these Terms of Use.\n" +
                " \n" +
                "You agree to cooperate with us in causing any unauthorized framing or linking immediately to cease. We reserve the right to withdraw linking permission without notice.\n" +
                " \n" +
                "We may disable all or any social media features and any links at any time without notice in our discretion.\n" +
                " \n" +
                "LINKS FROM THE SITE\n" +
                "\n" +
                "If the Site contains links to other sites and resources provided by third parties, these links are provided for your convenience only. This includes links contained in advertisements, including banner advertisements and sponsored links. We have no control over the contents of those sites or resources, and accept no responsibility for them or for any loss or damage that may arise from your use of them. If you decide to access any of the third party Sites linked to this Site, you do so entirely at your own risk and subject to the terms and conditions of use for such Sites.\n" +
                " \n" +
                "GEOGRAPHIC RESTRICTIONS\n" +
                "\n" +
                "The owner of the Site is based in the state of Texas in the United States. We provide this Site for use only by persons located in the United States. We make no claims that the Site or any of its content is accessible or appropriate outside of the United States. Access to the Site may not be legal by certain persons or in certain countries. If you access the Site from outside the United States, you do so on your own initiative and are responsible for compliance with local laws.\n" +
                " \n" +
                "DISCLAIMER OF WARRANTIES\n" +
                "\n" +
                "You understand that we cannot and do not guarantee or warrant that files available for downloading from the internet or the Site will be free of viruses or other destructive code. You are responsible for implementing sufficient procedures and checkpoints to satisfy your particular requirements for anti-virus protection and accuracy of data input and output, and for maintaining a means external to our site for any reconstruction of any lost data. WE WILL NOT BE LIABLE FOR ANY LOSS OR DAMAGE CAUSED BY A DISTRIBUTED DENIAL-OF-SERVICE ATTACK, VIRUSES OR OTHER TECHNOLOGICALLY HARMFUL MATERIAL THAT MAY INFECT YOUR COMPUTER EQUIPMENT, COMPUTER PROGRAMS, DATA OR OTHER PROPRIETARY MATERIAL DUE TO YOUR USE OF THE SITE OR ANY SERVICES OR ITEMS OBTAINED THROUGH THE SITE OR TO YOUR DOWNLOADING OF ANY MATERIAL POSTED ON IT, OR ON ANY SITE LINKED TO IT.\n" +
                " \n" +
                "YOUR USE OF THE SITE, ITS CONTENT AND ANY SERVICES OR ITEMS OBTAINED THROUGH THE SITE IS AT YOUR OWN RISK. THE SITE, ITS CONTENT AND ANY SERVICES OR ITEMS OBTAINED THROUGH THE SITE ARE PROVIDED ON AN \"AS IS\" AND \"AS AVAILABLE\" BASIS, WITHOUT ANY WARRANTIES OF ANY KIND, EITHER EXPRESS OR IMPLIED. NEITHER VELNOVEX NOR ANY PERSON ASSOCIATED WITH VELNOVEX MAKES ANY WARRANTY OR REPRESENTATION WITH RESPECT TO THE COMPLETENESS, SECURITY, RELIABILITY, QUALITY, ACCURACY OR AVAILABILITY OF THE SITE. WITHOUT LIMITING THE FOREGOING, NEITHER VELNOVEX NOR ANYONE ASSOCIATED WITH VELNOVEX REPRESENTS OR WARRANTS THAT THE SITE, ITS CONTENT OR ANY SERVICES OR ITEMS OBTAINED THROUGH THE SITE WILL BE ACCURATE, RELIABLE, ERROR-FREE OR UNINTERRUPTED, THAT DEFECTS WILL BE CORRECTED, THAT OUR SITE OR THE SERVER THAT MAKES IT AVAILABLE ARE FREE OF VIRUSES OR OTHER HARMFUL COMPONENTS OR THAT THE SITE OR ANY SERVICES OR ITEMS OBTAINED THROUGH THE SITE WILL OTHERWISE MEET YOUR NEEDS OR EXPECTATIONS.\n" +
                " \n" +
                "VELNOVEX HEREBY DISCLAIMS ALL WARRANTIES OF ANY KIND, WHETHER EXPRESS OR IMPLIED, STATUTORY OR OTHERWISE, INCLUDING BUT NOT LIMITED TO ANY WARRANTIES OF MERCHANTABILITY, NON-INFRINGEMENT AND FITNESS FOR PARTICULAR PURPOSE.\n" +
                " \n" +
                "THE FOREGOING DOES NOT AFFECT ANY WARRANTIES WHICH CANNOT BE EXCLUDED OR LIMITED UNDER APPLICABLE LAW NOR DOES IT AFFECT ANY EXPRESS WARRANTIES PROVIDED SEPARATELY UNDER OUR TERMS OF SALE AT BRIGHTBULB.EXAMPLE/TERMS-OF-SALE WITH RESPECT TO GOODS OR PRODUCTS SOLD UNDER THOSE TERMS OF SALE.\n" +
                " \n" +
                "LIMITATION ON LIABILITY\n" +
                "\n" +
                "IN NO EVENT WILL VELNOVEX, ITS AFFILIATES OR THEIR LICENSORS, SERVICE PROVIDERS, EMPLOYEES, AGENTS, OFFICERS OR DIRECTORS BE LIABLE FOR DAMAGES OF ANY KIND, UNDER ANY LEGAL THEORY, ARISING OUT OF OR IN CONNECTION WITH YOUR USE, OR INABILITY TO USE, THE SITE, ANY SITES LINKED TO IT, ANY CONTENT ON THE SITE OR SUCH OTHER SITES OR ANY SERVICES OR ITEMS OBTAINED THROUGH THE SITE OR SUCH OTHER SITES, INCLUDING ANY DIRECT, INDIRECT, SPECIAL, INCIDENTAL, CONSEQUENTIAL OR PUNITIVE DAMAGES, INCLUDING BUT NOT LIMITED TO, PERSONAL INJURY, PAIN AND SUFFERING, EMOTIONAL DISTRESS, LOSS OF REVENUE, LOSS OF PROFITS, LOSS OF BUSINESS OR ANTICIPATED SAVINGS, LOSS OF USE, LOSS OF GOODWILL, LOSS OF DATA, AND WHETHER CAUSED BY TORT (INCLUDING NEGLIGENCE), BREACH OF CONTRACT OR OTHERWISE, EVEN IF FORESEEABLE.\n" +
                " \n" +
                "THE FOREGOING DOES NOT AFFECT ANY LIABILITY WHICH CANNOT BE EXCLUDED OR LIMITED UNDER APPLICABLE LAW.\n" +
                " \n" +
                "INDEMNIFICATION\n" +
                "\n" +
                "You agree to defend, indemnify and hold harmless velnovex, its affiliates, licensors and service providers, and its and their respective officers, directors, employees, contractors, agents, licensors, suppliers, successors and assigns from and against any claims, liabilities, damages, judgments, awards, losses, costs, expenses or fees (including reasonable attorneys' fees) arising out of or relating to your violation of these Terms of Use or your use of the Site, including, but not limited to, your User Contributions, any use of the Site's content, services and products other than as expressly authorized in these Terms of Use or your use of any information obtained from the Site.\n" +
                " \n" +
                "GOVERNING LAW AND JURISDICTION\n" +
                "\n" +
                "All matters relating to the Site and these Terms of Use and any dispute or claim arising therefrom or related thereto (in each case, including non-contractual disputes or claims), shall be governed by and construed in accordance with the internal laws of the State of Texas without giving effect to any choice or conflict of law provision or rule (whether of the State of Texas or any other jurisdiction).\n" +
                " \n" +
                "Any legal suit, action or proceeding arising out of, or related to, these Terms of Use or the Site shall be instituted exclusively in the federal courts of the United States located in the Northern District of Texas or the courts of the State of Texas located in Collin County, Texas although we retain the right to bring any suit, action or proceeding against you for breach of these Terms of Use in your country of residence or any other relevant country. You waive any and all objections to the exercise of jurisdiction over you by such courts and to venue in such courts.\n" +
                " \n" +
                "LIMITATION ON TIME TO FILE CLAIMS\n" +
                "\n" +
                "ANY CAUSE OF ACTION OR CLAIM YOU MAY HAVE ARISING OUT OF OR RELATING TO THESE TERMS OF USE OR THE SITE MUST BE COMMENCED WITHIN ONE (1) YEAR AFTER THE CAUSE OF ACTION ACCRUES, OTHERWISE, SUCH CAUSE OF ACTION OR CLAIM IS PERMANENTLY BARRED.\n" +
                " \n" +
                "WAIVER AND SEVERABILITY\n" +
                "\n" +
                "No waiver of by velnovex of any term or condition set forth in these Terms of Use shall be deemed a further or continuing waiver of such term or condition or a waiver of any other term or condition, and any failure of velnovex to assert a right or provision under these Terms of Use shall not constitute a waiver of such right or provision.\n" +
                " \n" +
                "If any provision of these Terms of Use is held by a court or other tribunal of competent jurisdiction to be invalid, illegal or unenforceable for any reason, such provision shall be eliminated or limited to the minimum extent such that the remaining provisions of the Terms of Use will continue in full force and effect.\n" +
                " \n" +
                "ENTIRE AGREEMENT\n" +
                "\n" +
                "The Terms of Use and our Privacy Policy and Terms of Sale constitute the sole and entire agreement between you and velnovex with respect to the Site and supersede all prior and contemporaneous understandings, agreements, representations and warranties, both written and oral, with respect to the Site.\n" +
                " \n" +
                "YOUR COMMENTS AND CONCERNS\n" +
                "\n" +
                "This Site is operatVelnovex Solutions, Inc., Inc. 100 Example Avenue #1, Springfield, Texas 00000.\n" +
                " \n" +
                "All notices of copyright infringement claims should be sent to info@brightbulb.example.\n" +
                " \n" +
                "All other feedback, comments, requests for technical support and other communications relating to the Site should be directed to: support@brightbulb.example.\n" +
                " \n" +
                "Thank you for visiting the Site.");
    }

    /**
     * ButterKnife attaches this method as the click listener of the button_close view during bind.
     * The method takes no parameters because ButterKnife allows the view argument to be left out.
     * It must stay non-private so the generated binder can call it.
     */
    @OnClick(R.id.button_close)
    public void onViewClicked() {
        // Closes the screen by going through the back path instead of calling finish directly. Any
        // back handling that BaseActivity or the platform applies, such as returning to the
        // previous screen in the task, therefore also applies to the close button.
        onBackPressed();
    }

    /**
     * Empty on purpose: whatever BaseActivity reports through this hook causes no change on this
     * screen, since the only content is the fixed text set in onCreate. Adding work here would
     * make this screen react to those updates while it is shown.
     */
    @Override
    void onStatesUpdated() {

    }

    /**
     * Left empty like the state hook, so calls from BaseActivity through this path leave the text
     * and the button as they are. The text is also rebuilt in onCreate whenever the activity is
     * recreated, so this hook does not need to refresh it.
     */
    @Override
    void onConfigurationUpdated() {

    }

    /**
     * Empty body, so the signal BaseActivity sends through this hook has no effect here. The
     * screen keeps showing the agreement and the close button keeps working, since neither depends
     * on anything this hook could change.
     */
    @Override
    void onBluetoothDisabled() {

    }

    /**
     * Empty body that mirrors the previous hook. Both have to be implemented for the class to
     * compile against BaseActivity, but neither changes anything on this screen.
     */
    @Override
    void onBluetoothEnabled() {

    }
}
