package ru.galbetia.edinymshagom;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int avatar_circle = 0x7f07004f;
        public static int avatar_placeholder = 0x7f070050;
        public static int bottom_nav_selected = 0x7f070051;
        public static int ic_goal_reminder = 0x7f070060;
        public static int ic_launcher_ez = 0x7f070061;
        public static int ic_launcher_ez_user = 0x7f070062;
        public static int ic_launcher_fantasy = 0x7f070063;
        public static int map_icon_transparent = 0x7f070064;
        public static int museum_world_ocean_user = 0x7f070065;
        public static int ppk_ez_logo = 0x7f070073;
        public static int route_map_preview = 0x7f070074;
        public static int runner_bottom_icon = 0x7f070075;
        public static int team_card_active = 0x7f070076;
        public static int trophy_bottom_icon = 0x7f07007a;
        public static int welcome_input = 0x7f07007b;
        public static int welcome_museum_background = 0x7f07007c;
        public static int welcome_primary_button = 0x7f07007d;
        public static int welcome_text_button = 0x7f07007e;

        private drawable() {
        }
    }

    public static final class id {
        public static int challengeAnswerButton = 0x7f080043;
        public static int challengeAnswerInput = 0x7f080044;
        public static int challengeMembers = 0x7f080045;
        public static int challengeProgress = 0x7f080046;
        public static int challengeQuestion = 0x7f080047;
        public static int challengeReadyButton = 0x7f080048;
        public static int challengeStatus = 0x7f080049;
        public static int challengeTitle = 0x7f08004a;
        public static int connectButton = 0x7f08004f;
        public static int emailInput = 0x7f08005a;
        public static int interactiveMapRetry = 0x7f080069;
        public static int interactiveMapStatus = 0x7f08006a;
        public static int interactiveRouteWebView = 0x7f08006b;
        public static int loginButton = 0x7f080071;
        public static int logoutParticipantButton = 0x7f080072;
        public static int participantAvatar = 0x7f08007f;
        public static int participantBottomMap = 0x7f080080;
        public static int participantBottomNav = 0x7f080081;
        public static int participantBottomProfile = 0x7f080082;
        public static int participantBottomRating = 0x7f080083;
        public static int participantBottomRunner = 0x7f080084;
        public static int participantChallengeCard = 0x7f080085;
        public static int participantCompany = 0x7f080086;
        public static int participantInvitations = 0x7f080087;
        public static int participantMapBackButton = 0x7f080088;
        public static int participantMapView = 0x7f080089;
        public static int participantName = 0x7f08008a;
        public static int participantNavMapItem = 0x7f08008b;
        public static int participantNavProfileItem = 0x7f08008c;
        public static int participantNavRatingItem = 0x7f08008d;
        public static int participantNavRunnerItem = 0x7f08008e;
        public static int participantProfileButton = 0x7f08008f;
        public static int participantPublicProfileBackButton = 0x7f080090;
        public static int participantPublicProfileRoot = 0x7f080091;
        public static int participantPublicProfileView = 0x7f080092;
        public static int participantRating = 0x7f080093;
        public static int participantRatingAll = 0x7f080094;
        public static int participantRatingBackButton = 0x7f080095;
        public static int participantRatingCategories = 0x7f080096;
        public static int participantRatingChill = 0x7f080097;
        public static int participantRatingMode = 0x7f080098;
        public static int participantRatingPeople = 0x7f080099;
        public static int participantRatingRows = 0x7f08009a;
        public static int participantRatingScreenAll = 0x7f08009b;
        public static int participantRatingScreenChill = 0x7f08009c;
        public static int participantRatingScreenPeople = 0x7f08009d;
        public static int participantRatingScreenSport = 0x7f08009e;
        public static int participantRatingScreenTeams = 0x7f08009f;
        public static int participantRatingSport = 0x7f0800a0;
        public static int participantRatingTeams = 0x7f0800a1;
        public static int participantRatingTitle = 0x7f0800a2;
        public static int participantRatingView = 0x7f0800a3;
        public static int participantRouteMap = 0x7f0800a4;
        public static int participantRunnerView = 0x7f0800a5;
        public static int participantStatus = 0x7f0800a6;
        public static int participantStepsCard = 0x7f0800a7;
        public static int participantTeamBackButton = 0x7f0800a8;
        public static int participantTeamCard = 0x7f0800a9;
        public static int participantTeamCategory = 0x7f0800aa;
        public static int participantTeamDeleteButton = 0x7f0800ab;
        public static int participantTeamInviteButton = 0x7f0800ac;
        public static int participantTeamRating = 0x7f0800ad;
        public static int participantTeamRows = 0x7f0800ae;
        public static int participantTeamTitle = 0x7f0800af;
        public static int participantTeamView = 0x7f0800b0;
        public static int participantView = 0x7f0800b1;
        public static int passwordInput = 0x7f0800b2;
        public static int profileAvatarEdit = 0x7f0800b3;
        public static int profileAvatarImage = 0x7f0800b4;
        public static int profileBackButton = 0x7f0800b5;
        public static int profileConfirmPassword = 0x7f0800b6;
        public static int profileCreateTeamButton = 0x7f0800b7;
        public static int profileCurrentPassword = 0x7f0800b8;
        public static int profileDailySteps = 0x7f0800b9;
        public static int profileDays = 0x7f0800ba;
        public static int profileEmail = 0x7f0800bb;
        public static int profileHeight = 0x7f0800bc;
        public static int profileHeightInput = 0x7f0800bd;
        public static int profileHeightWarning = 0x7f0800be;
        public static int profileInvitationsContainer = 0x7f0800bf;
        public static int profileLogoutButton = 0x7f0800c0;
        public static int profileMembersContainer = 0x7f0800c1;
        public static int profileName = 0x7f0800c2;
        public static int profileNewPassword = 0x7f0800c3;
        public static int profileResults = 0x7f0800c4;
        public static int profileRulesButton = 0x7f0800c5;
        public static int profileSaveHeight = 0x7f0800c6;
        public static int profileSavePassword = 0x7f0800c7;
        public static int profileStatus = 0x7f0800c8;
        public static int profileTeam = 0x7f0800c9;
        public static int profileView = 0x7f0800ca;
        public static int publicProfileAvatar = 0x7f0800cd;
        public static int publicProfileDailySteps = 0x7f0800ce;
        public static int publicProfileName = 0x7f0800cf;
        public static int publicProfileStats = 0x7f0800d0;
        public static int publicProfileTeam = 0x7f0800d1;
        public static int refreshParticipantButton = 0x7f0800d3;
        public static int registerAvatar = 0x7f0800d4;
        public static int registerAvatarButton = 0x7f0800d5;
        public static int registerAvatarZoom = 0x7f0800d6;
        public static int registerBirthDateInput = 0x7f0800d7;
        public static int registerButton = 0x7f0800d8;
        public static int registerCompanyInput = 0x7f0800d9;
        public static int registerDataInput = 0x7f0800da;
        public static int registerDataLink = 0x7f0800db;
        public static int registerEmailInput = 0x7f0800dc;
        public static int registerGenderFemale = 0x7f0800dd;
        public static int registerGenderInput = 0x7f0800de;
        public static int registerGenderMale = 0x7f0800df;
        public static int registerHeightInput = 0x7f0800e0;
        public static int registerNameInput = 0x7f0800e1;
        public static int registerPasswordInput = 0x7f0800e2;
        public static int registerRulesInput = 0x7f0800e3;
        public static int registerRulesLink = 0x7f0800e4;
        public static int registerStatus = 0x7f0800e5;
        public static int registerView = 0x7f0800e6;
        public static int settingsButton = 0x7f0800f9;
        public static int splashView = 0x7f080100;
        public static int startButton = 0x7f080105;
        public static int statusText = 0x7f080106;
        public static int stepsText = 0x7f080107;
        public static int syncButton = 0x7f08010a;
        public static int syncParticipantButton = 0x7f08010b;
        public static int welcomeEmailInput = 0x7f08012d;
        public static int welcomeForgotPassword = 0x7f08012e;
        public static int welcomePasswordInput = 0x7f08012f;
        public static int welcomeStatus = 0x7f080130;
        public static int welcomeView = 0x7f080131;
        public static int profileDeleteAccountButton = 0x7f080132;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class string {
        public static int api_base_url = 0x7f0c0000;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EdinymShagom = 0x7f0d010a;

        private style() {
        }
    }
}
